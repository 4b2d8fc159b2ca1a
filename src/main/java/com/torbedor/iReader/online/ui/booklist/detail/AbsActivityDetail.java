/*
 * Builds a book list's detail screen on ActivityBase and leaves the layout, the first load and
 * click handling to subclasses. onCreate sets the layout and finds the shared views, then runs
 * initToolbar, initHeader and initListeners before requestData, so each step can use the views
 * found before it. Scrolling to the end runs loadMoreListener, which fetches further pages into
 * detailAdapter until it holds totalBookCount books.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.net.ChannelListener;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A book list's screen as an activity (the owner's edit screen): its title bar, its list of books
 * with more pages as it scrolls, its head's views, which the screen finds in initHeader, and the
 * book search that adds to the list.
 */
public abstract class AbsActivityDetail extends ActivityBase {
    protected String bookListId;
    protected BeanDetail detail;
    protected BookListDetailAdapter detailAdapter;
    protected ViewLoadMore listView;
    protected View headerView;
    protected TextView nameView;
    protected TextView introduceView;
    protected TextView replenishView;
    protected TextView tagView;
    protected TextView usernameView;
    protected TextView userLevelView;
    protected TextView askView;
    protected TextView timeView;
    protected View emptyView;
    protected TextView shareView;
    /**
     * Books the list holds on the server; load-more stops at this count and the book search
     * refuses to open once it is reached.
     */
    protected int totalBookCount;
    protected int refreshCount;
    protected BookListRequest request;
    protected WindowControl mControl;
    protected ZYToolbar mToolbar;
    private boolean mGestureEnabled = true;
    /**
     * Next page that load-more asks for; it starts at 2, reloadData sets it back to 2, and it
     * moves on only when a reply brings books.
     */
    private int mPage = 2;
    /**
     * Set while a page request is out, so a second scroll to the end does not send a duplicate
     * request.
     */
    private boolean mLoadingMore;

    protected ViewLoadMore.ILoadMoreListener loadMoreListener = new ViewLoadMore.ILoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Nothing left to fetch: with totalBookCount 25 and 25 rows in the adapter, the list
            // shows its no-more footer instead of asking again.
            if (detailAdapter != null && detailAdapter.getCount() >= totalBookCount) {
                listView.showNoMore();
                return;
            }
            if (mLoadingMore || detailAdapter == null) {
                return;
            }
            mLoadingMore = true;
            // Asks for mPage with this screen's edit flag; the reply arrives on the network's
            // thread.
            request.requestBooks(bookListId, mPage, getEditFlag(), new ChannelListener() {
                @Override
                public void onChannelEvent(int eventType, final Object data) {
                    // The adapter and list view are changed only on the UI thread, so the reply's
                    // handling is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before parsing, so a failed or empty reply still lets the
                            // next scroll try again.
                            mLoadingMore = false;
                            try {
                                // The event type is not looked at: any data that can't be read as
                                // a JSON object with a body array lands in the catch and shows the
                                // no-network state.
                                ArrayList<AbsBeanDetail> books = BeanDetailParser.parseBooks(
                                        new JSONObject((String) data).getJSONArray("body"));
                                // An empty page leaves mPage as it is, so the next scroll asks for
                                // the same page again.
                                if (!books.isEmpty() && detailAdapter != null) {
                                    detailAdapter.addData(books);
                                    detailAdapter.notifyDataSetChanged();
                                    mPage++;
                                }
                            } catch (Exception e) {
                                listView.setNoNet();
                            }
                        }
                    });
                }
            });
        }
    };

    protected View.OnClickListener menuItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mControl = getWindowControl();
        // The layout must be set before the findViewById calls below, and those views must be
        // found before the init hooks that use them.
        setContentLayout();
        listView = (ViewLoadMore) findViewById(R.id.listView_lv);
        emptyView = findViewById(R.id.tv_empty);
        replenishView = (TextView) findViewById(R.id.booklist_replenish_switch_tv);
        shareView = (TextView) findViewById(R.id.booklist_replenish_more_tv);
        initToolbar();
        initHeader();
        initListeners();
        requestData();
    }

    @Override
    protected void initToolbar() {
        mToolbar = (ZYToolbar) findViewById(R.id.public_top);
        // Layouts without this toolbar skip all of the title-bar setup.
        if (mToolbar == null) {
            return;
        }
        // Cleared first so assembleToolbar adds its items to an empty menu.
        mToolbar.getMenu().clear();
        mToolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        assembleToolbar();
    }

    protected void assembleToolbar() {
    }

    public void onNavigationClick(View view) {
        finish();
    }

    public boolean onToolMenuItemClick(MenuItem item) {
        // Every menu tap counts as handled unless a subclass overrides this.
        return true;
    }

    /** The title bar's menu: share the list. */
    protected void handleToolMenuClick() {
        // Needs the detail loaded and a network; otherwise nothing is shared.
        if (detail == null || BookListUtil.isActionBlocked()) {
            return;
        }
        // The list's id goes in twice, as the URL's tail and as its id parameter, and the link
        // then passes through URL.appendURLParam; the shared page gets an empty image.
        String url = URL.URL_BOOKLIST_SHARE + detail.mBeanUpdate.mId + "&id=" + detail.mBeanUpdate.mId + "&act=share";
        Share.getInstance().shareWeb(this, BookListUtil.buildShareJson(detail.mBeanUpdate.mName,
                detail.mBeanUpdate.mDescription, URL.appendURLParam(url), ""), new ShareListener());
    }

    protected void setGuestureEnable(boolean enable) {
        mGestureEnabled = enable;
    }

    @Override
    protected boolean isEnableGuesture() {
        // Overrides ActivityBase's gesture check with the flag, which stays on unless
        // setGuestureEnable turns it off.
        return mGestureEnabled;
    }

    protected void initHeader() {
    }

    protected void initListeners() {
        // emptyView must be in every layout, as it is not null-checked; the share view may be
        // absent.
        emptyView.setOnClickListener(menuItem);
        if (shareView != null) {
            shareView.setOnClickListener(menuItem);
        }
    }

    protected abstract void setContentLayout();

    protected abstract void requestData();

    protected abstract void onViewClick(View v);

    /** "true" for the owner's view of the list. */
    protected String getEditFlag() {
        return "false";
    }

    protected void showBookCount(int count) {
        TextView tv = (TextView) findViewById(R.id.booklist_book_count_tv);
        tv.setText(getString(R.string.booklist_book_count, totalBookCount));
    }

    /** The book search that adds to this list (from names where it was opened), for the request code. */
    protected void startBookSearch(int from, int requestCode) {
        // At BookListDetailFragment.MAX_BOOK_COUNT books a toast refuses the search.
        if (totalBookCount >= BookListDetailFragment.MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return;
        }
        Intent intent = new Intent(this, ActivityBookListAddBook.class);
        // bookListId must be a decimal number, or Integer.parseInt throws.
        intent.putExtra("BOOK_LIST_ID", Integer.parseInt(bookListId));
        intent.putExtra("FROM_SOURCE", from);
        intent.putExtra("BOOK_LIST_NAME", detail == null ? "" : detail.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", totalBookCount);
        startActivityForResult(intent, requestCode);
    }

    protected void reloadData() {
        // Load-more starts again from page 2 after the fresh load.
        mPage = 2;
        requestData();
    }
}
