/*
 * A WebView that reports its vertical scroll position through ILibraryTabLinkageItem and passes
 * each scroll change to a single listener as deltas.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;

/** The app's web view: the server's pages, reporting its scroll to the store's header. */
public class CustomWebView extends WebView implements ILibraryTabLinkageItem {

    private OnScrollChangedListener mScrollListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCustomScrollY() {
        return getScrollY();
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        // Holds one listener; a later call replaces it, and until one is set scroll changes go
        // nowhere.
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            // Passes deltas, not positions. Example: scrolling from y 100 to y 140 reports (0,
            // 40).
            mScrollListener.onScrollChanged(this, l - oldl, t - oldt);
        }
    }
}
