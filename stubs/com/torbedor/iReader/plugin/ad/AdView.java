/*
 * Stand-in for the ad SDK's ad view that the ad plug-in hands out (AdPluginEntry.getAdView): no ad
 * network is reachable here, so the ad is one solid block that says it is an ad. On the start
 * screens ("SCREEN") it lies over the app's own welcome page once loaded, and its end (after
 * SPLASH_SECONDS) or a tap is reported through the host's handler: 2 a message, 22 the splash is
 * over. In the other positions it fills its container and answers the reader's commands (ADConst):
 * one page insert a chapter, its HTML for the inserts and chapter ends, and a tap on one tells that
 * there is no advertiser's page. A loaded read-end ad ("READEND") is reported to the host's handler
 * (200001 with its position and adSource), unless the user has the ad-free privilege; its size is
 * the block's strip.
 */
package com.torbedor.iReader.plugin.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.ADConst;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.WelcomeAdView;

import java.nio.charset.StandardCharsets;

import privilege.PrivilegeManager;

public class AdView extends FrameLayout implements IAdView, View.OnClickListener {

    static final int SPLASH_SECONDS = 3;
    static final String AD_SOURCE = "STANDIN";

    private final Handler mHostHandler;
    private final Handler mTimer = new Handler(Looper.getMainLooper());
    private final String mPosition;
    private final TextView mBlock;
    private WelcomeAdView mPage;
    private Bundle mExtras = new Bundle();
    private boolean mLoaded;
    private int mSecondsLeft;
    private final java.util.HashSet<Integer> mInsertChapters = new java.util.HashSet<>();
    private int mAskedChapter;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (--mSecondsLeft > 0) {
                showSplashText();
                mTimer.postDelayed(this, 1000);
            } else {
                mHostHandler.sendEmptyMessage(22);
            }
        }
    };

    public AdView(Activity activity, Handler handler, String position) {
        super(activity);
        mHostHandler = handler;
        mPosition = position;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (isSplash()) {
            // the app's own page stays visible below the ad, as on the start without one
            mPage = new WelcomeAdView(activity, handler);
            addView(mPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            lp.bottomMargin = Util.dipToPixel(activity, 200);
        }
        mBlock = new TextView(activity);
        mBlock.setGravity(Gravity.CENTER);
        mBlock.setTextSize(isSplash() ? 28 : 18);
        mBlock.setText(R.string.ad_standin_label);
        mBlock.setMinHeight(Util.dipToPixel(activity, 56));
        mBlock.setVisibility(GONE);
        mBlock.setOnClickListener(this);
        addView(mBlock, lp);
        startNightAnim();
    }

    private boolean isSplash() {
        return ADConst.POSITION_ID_SCREEN.equals(mPosition);
    }

    private void showSplashText() {
        mBlock.setText(getResources().getString(R.string.ad_standin_splash, mSecondsLeft));
    }

    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        String command = bundle == null ? null : bundle.getString(ADConst.COMMAND);
        Bundle reply = new Bundle();
        if (ADConst.COMMAND_IS_LOAD_AD.equals(command)) {
            reply.putBoolean(ADConst.PARAM_IS_LOAD_AD, !mLoaded);
        } else if (ADConst.COMMAND_IS_SHOW_AD.equals(command)) {
            reply.putBoolean(ADConst.PARAM_IS_SHOW_AD, mLoaded && isInsertPage(bundle));
        } else if (ADConst.PARAM_GET_AD_SIZE.equals(command)) {
            // the banner's strip: the page's width, the block's height
            reply.putInt(ADConst.PARAM_AD_WIDTH, LayoutParams.MATCH_PARENT);
            reply.putInt(ADConst.PARAM_AD_HEIGHT, mBlock.getMinHeight());
            reply.putString(ADConst.EXTRA_PARAM_AD_SOURCE, AD_SOURCE);
        } else if (ADConst.COMMAND_CLICK_AD.equals(command)) {
            // there is no advertiser's page to open: the reader is told so
            APP.showToast(getResources().getString(R.string.ad_standin_no_page));
        } else if (ADConst.COMMAND_GET_HTML.equals(command) && mLoaded) {
            mInsertChapters.add(mAskedChapter);
            String html = "<div style=\"background:#" + Integer.toHexString(
                    ThemeManager.getInstance().getColor(R.color.ad_block_bg)).substring(2)
                    + ";text-align:center;padding:2em\">" + getResources().getString(R.string.ad_standin_label) + "</div>";
            reply.putByteArray(ADConst.PARAM_HTML, html.getBytes(StandardCharsets.UTF_8));
        } else {
            return null;
        }
        return reply;
    }

    /**
     * The page inserts' rule: one a chapter, before a page past the first few
     * (ADConst.READ_UPDATE_AD_MIN_PAGE_COUNT); the chapter asked about is the one whose insert get_html takes.
     */
    private boolean isInsertPage(Bundle bundle) {
        mAskedChapter = bundle.getInt(ADConst.PARAM_CHAPTER_INDEX);
        return !ADConst.POSITION_ID_PAGES.equals(bundle.getString(ADConst.PARAM_POSITION_ID))
                || bundle.getInt(ADConst.PARAM_PAGE_INDEX) >= ADConst.READ_UPDATE_AD_MIN_PAGE_COUNT
                && !mInsertChapters.contains(mAskedChapter);
    }

    @Override
    public void setExtras(Bundle extras) {
        mExtras = extras == null ? new Bundle() : extras;
    }

    /** Shows the ad; on the start screens it counts down to its end. */
    @Override
    public boolean loadAd() {
        mLoaded = true;
        mBlock.setVisibility(VISIBLE);
        if (isSplash()) {
            mSecondsLeft = SPLASH_SECONDS;
            showSplashText();
            mTimer.removeCallbacks(mTick);
            mTimer.postDelayed(mTick, 1000);
        } else if (ADConst.POSITION_ID_READEND.equals(mPosition) && !PrivilegeManager.getInstance().isAvailable(true)) {
            Bundle shown = new Bundle();
            shown.putString(ADConst.PARAM_POSITION_ID, mPosition);
            shown.putString(ADConst.EXTRA_PARAM_AD_SOURCE, AD_SOURCE);
            mHostHandler.obtainMessage(200001, shown).sendToTarget();
        }
        return true;
    }

    @Override
    public void initAdManager() {
    }

    @Override
    public void startNightAnim() {
        if (mPage != null) {
            mPage.startNightAnim();
        }
        mBlock.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.ad_block_bg));
        mBlock.setTextColor(ThemeManager.getInstance().getColor(R.color.ad_block_text));
    }

    /** A tap on the splash: there is no advertiser's page to open, so the host says so and goes on. */
    @Override
    public void onClick(View v) {
        if (isSplash() && mLoaded) {
            cancelAdListener();
            mHostHandler.obtainMessage(2, getResources().getString(R.string.ad_standin_no_page)).sendToTarget();
            mHostHandler.sendEmptyMessage(22);
        }
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }

    @Override
    public boolean isClickableAd() {
        return false;
    }

    @Override
    public void cancelAdListener() {
        mTimer.removeCallbacks(mTick);
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelAdListener();
        if (mPage != null) {
            mPage.onDestroy();
        }
    }
}
