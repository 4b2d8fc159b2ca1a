package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;
import android.os.Bundle;

/** The view of a start-screen ad: the ad module's, or the app's own welcome page without one. */
public interface IAdView {
    /** Loads and shows an ad; false when there is none to show. */
    boolean loadAd();

    void setExtras(Bundle extras);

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

    void onDestroy();
}
