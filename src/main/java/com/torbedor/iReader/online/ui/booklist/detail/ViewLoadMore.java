/*
 * A list view that asks its listener for more rows whenever its last data row is on screen, and
 * shows the load state in one text footer. onScroll runs that check on each scroll callback, and
 * onScrollStateChanged tells a second listener when scrolling stops. showNoMore, showEmpty and
 * setNoNet change the footer's text, and hideLoadMore collapses the footer.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.CustomListView;
import com.vellelor.iReader.shiguang.R;

/**
 * The book list's list: when its end comes into view it asks for more (ILoadMoreListener), its
 * footer saying so ("loading", "no more", "empty", "no network"); the idle listener hears when
 * scrolling stops.
 */
public class ViewLoadMore extends CustomListView {

    public interface ILoadMoreListener {
        void onLoadMore();
    }

    public interface OnScrollIdleListener {
        void onScrollIdle();
    }

    private final TextView mFooter;
    private ILoadMoreListener mLoadMoreListener;
    private OnScrollIdleListener mIdleListener;
    private boolean mHasAddBooksFootView;

    public ViewLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setTextColor(0xFF999999);
        mFooter.setHeight(Util.dipToPixel2(context, 45));
        mFooter.setText(R.string.booklist_detail_loading_more);
        // The footer is added with no data and as not selectable, so it never acts as a list item.
        addFooterView(mFooter, null, false);
    }

    public void setILoadMoreListener(ILoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setIOnScrollIdleListener(OnScrollIdleListener listener) {
        mIdleListener = listener;
    }

    public void hideLoadMore() {
        mFooter.setVisibility(GONE);
        // The footer gets height 0 as well as GONE; footer() sets the 45 height back when it shows
        // text again.
        mFooter.setHeight(0);
    }

    public void showNoMore() {
        footer(R.string.booklist_detail_no_more);
    }

    public void showEmpty() {
        footer(R.string.booklist_detail_empty);
    }

    public void setNoNet() {
        footer(R.string.booklist_nonet_toast);
    }

    private void footer(int text) {
        // Returns early when the footer is already visible with this text, so repeated calls do
        // not set it again.
        if (mFooter.getVisibility() == VISIBLE && getResources().getString(text).contentEquals(mFooter.getText())) {
            return;
        }
        mFooter.setVisibility(VISIBLE);
        mFooter.setHeight(Util.dipToPixel2(getContext(), 45));
        mFooter.setText(text);
    }

    /** Whether the readers' additions follow the list as its last footer. */
    public void setHasAddBooksFootView(boolean has) {
        mHasAddBooksFootView = has;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        if (scrollState == SCROLL_STATE_IDLE && mIdleListener != null) {
            mIdleListener.onScrollIdle();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        int footers = getFooterViewsCount();
        // Example: one header, one footer and 20 data rows make totalItemCount 22, and the check
        // passes once first + visible reaches 21, when position 20, the last data row, shows. The
        // middle test keeps a list with no data rows from triggering. The check holds on every
        // callback while the end stays in view, so onLoadMore can come many times in a row.
        if (mLoadMoreListener != null && visibleItemCount > 0 && totalItemCount > getHeaderViewsCount() + footers
                && firstVisibleItem + visibleItemCount >= totalItemCount - footers) {
            mLoadMoreListener.onLoadMore();
        }
    }
}
