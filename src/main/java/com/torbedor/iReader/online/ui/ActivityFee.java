package com.torbedor.iReader.online.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.vellelor.iReader.shiguang.R;

/**
 * The half-screen order page: the lower half of the screen shows the server's page of its "url"
 * extra (signed as the app's server requests are); a tap above it closes the page.
 */
public class ActivityFee extends ActivityBase {
    public static final String EXTRA_URL = "url";

    private WebView mWebView;

    /**
     * Does nothing without an activity or a url.
     */
    public static void open(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, ActivityFee.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // The reader names the page "feeUrl", or leaves it to the purchase under way.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra("feeUrl");
        }
        if (TextUtils.isEmpty(url)) {
            url = com.torbedor.iReader.core.fee.FeeManager.getInstance().getFeeUrl();
        }
        // With no page from any source the screen closes before it shows.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fee);
        // The area above the half-screen page closes it.
        findViewById(R.id.fee_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWebView = (WebView) findViewById(R.id.fee_web);
        mWebView.setWebViewClient(new WebViewClient());
        // Signed the way the app's server requests are.
        mWebView.loadUrl(URL.appendURLParam(url));
    }

    @Override
    protected void onDestroy() {
        // Null when the screen closed for lack of a url before the view was made.
        if (mWebView != null) {
            // Destroyed before super so the WebView is freed along with the screen.
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
