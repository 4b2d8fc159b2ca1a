/*
 * Hosts a JavaScript-enabled web view that loads the URL from its arguments and hands page-router
 * links to the plugin launcher. Each page's title goes into the title bar and getPageName.
 * onBackPress returns true while the web view has history to go back through. The web view is
 * destroyed along with the screen's view.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.vellelor.iReader.shiguang.R;

/**
 * A web page of the server (argument "url"): a store channel's page, the category page, an order
 * page. A link to a page URL ("page://...") opens that page through the page router. With
 * "showTitle" false (a channel inside the store) it has no title bar.
 */
public class WebFragment extends BaseFragment<FragmentPresenter> {

    public static final String ARG_URL = "url";
    public static final String ARG_SHOW_TITLE = "showTitle";

    private CustomWebView mWebView;
    /**
     * Empty until the first title arrives. A null title is stored as empty, so getPageName never
     * returns null.
     */
    private String mPageName = "";

    public static WebFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        return newInstance(args);
    }

    public static WebFragment newInstance(Bundle args) {
        WebFragment f = new WebFragment();
        // Copies the bundle, so later changes the caller makes to its own bundle don't reach this
        // fragment's arguments.
        f.setArguments(new Bundle(args));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        // The title bar is shown unless showTitle is present and false.
        if (!getArguments().getBoolean(ARG_SHOW_TITLE, true)) {
            view.findViewById(R.id.public_top).setVisibility(View.GONE);
        }
        mWebView = (CustomWebView) view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true, so the web view skips the URL, only when it is a page URL and the
                // launcher opened it. Otherwise the web view loads the URL itself.
                return PluginLauncher.isPageUrl(url) && PluginRely.startActivityOrFragment(getActivity(), url, null);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mPageName = title == null ? "" : title;
                // A title can arrive when no ZYToolbar was found, so the title is still stored
                // even without a bar.
                if (mToolbar != null) {
                    mToolbar.setTitle(mPageName);
                }
            }
        });
        String url = getArguments().getString(ARG_URL);
        // A missing or empty URL leaves the page blank.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
        return view;
    }

    public CustomWebView getWebView() {
        return mWebView;
    }

    /** The page's title. */
    public String getPageName() {
        return mPageName;
    }

    /** The page's address. */
    public String getPageKey() {
        // Returns an empty string when there are no arguments or no url.
        return getArguments() == null ? "" : getArguments().getString(ARG_URL, "");
    }

    @Override
    public boolean onBackPress() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Destroying the view and clearing the field makes getWebView return null and onBackPress
        // return false once the view is gone.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
