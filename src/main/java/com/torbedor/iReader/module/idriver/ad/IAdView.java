package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;

/**
 * An ad view of the ad module: commands and replies travel as Bundles with ADConst's keys. On the start
 * screen it is the ad module's view, or the app's own welcome page without one.
 */
public interface IAdView {
    /**
     * Commands and replies are Bundles keyed by ADConst.
     */
    Bundle transact(Bundle bundle, Callback callback);

    void setExtras(Bundle extras);

    /** Loads and shows an ad; false when there is none to show. */
    boolean loadAd();

    void initAdManager();

    /** Fades the view into or out of the night look, as the night mode stands. */
    void startNightAnim();

    /** Whether the user has been taken into the ad (its page or app). */
    boolean isEnterAd();

    /** Whether the ad was tapped and its page is opening: the start waits. */
    boolean isClickableAd();

    /** Stops the ad's listeners and timers: the start goes on without it. */
    void cancelAdListener();

    /** The screen the ad leads to after the start, or null for the start's own target. */
    Intent getIntent();

    /**
     * Called when the hosting screen is destroyed.
     */
    void onDestroy();
}
