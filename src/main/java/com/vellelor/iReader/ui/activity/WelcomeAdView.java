package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.vellelor.iReader.shiguang.R;

/**
 * The app's own welcome page, shown when the ad module has no ad view: the logo, name and slogan.
 * It has no ad to load, click or enter, and leads nowhere but the start's own target.
 */
public class WelcomeAdView extends FrameLayout implements IAdView {

    private final Handler mHandler;
    private final View mNightCover;

    /**
     * The handler belongs to the caller, and this view only removes message 24 from it.
     */
    public WelcomeAdView(Activity activity, Handler handler) {
        super(activity);
        mHandler = handler;
        LayoutInflater.from(activity).inflate(R.layout.welcome_page, this, true);
        mNightCover = findViewById(R.id.welcome_night_cover);
    }

    @Override
    public boolean loadAd() {
        return false;
    }

    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        // the built-in page takes no ad commands
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
        // the built-in page is the same for every start
    }

    @Override
    public void initAdManager() {
    }

    @Override
    public void startNightAnim() {
        boolean night = GlobalObserver.getInstance().isNight();
        // Any earlier fade is stopped first, so it cannot finish after the visibility set below.
        mNightCover.animate().cancel();
        if (night) {
            mNightCover.setAlpha(0f);
            mNightCover.setVisibility(VISIBLE);
            // At night the cover fades in from transparent over 300 ms. In the day it is hidden at
            // once.
            mNightCover.animate().alpha(1f).setDuration(300).start();
        } else {
            mNightCover.setVisibility(GONE);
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
        // Only message 24 is removed, and the handler's other messages stay queued.
        mHandler.removeMessages(24);
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public void onDestroy() {
        // This stops a running fade so it does not go on after the page is gone.
        mNightCover.animate().cancel();
    }
}
