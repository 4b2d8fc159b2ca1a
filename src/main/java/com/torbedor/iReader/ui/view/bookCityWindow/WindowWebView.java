/*
 * A WebView with JavaScript on that forwards two page events to one listener: tag 1 with the URL
 * when a page finishes loading, and tag 2 with the title when one arrives. With no listener set,
 * both are dropped.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The web window's page view: tells its listener when a page loaded (1) and its title (2). */
public class WindowWebView extends WebView {
    private WebEventListener mListener;

    public WindowWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) {
                    mListener.onWebEvent(WindowWebView.this, 1, url);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mListener != null) {
                    mListener.onWebEvent(WindowWebView.this, 2, title);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; only the last one set is told.
     */
    public void setmIWbViewProgListener(WebEventListener listener) {
        mListener = listener;
    }
}
