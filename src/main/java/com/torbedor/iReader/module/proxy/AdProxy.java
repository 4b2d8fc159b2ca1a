package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.ad.IAdView;

/** The app's side of the ad module, which its plug-in implements (PluginManager.installAdPlugin). */
public interface AdProxy {
    /** Whether an ad is shown for the position and source in params (ADConst's keys). */
    boolean isShowAd(Bundle params);

    /** The ad view for a position ("SCREEN" the start screen), reporting to handler; null when there is none. */
    IAdView getAdView(Activity activity, Handler handler, String position);

    /** Fetches the ad strategy of a position for the user and keeps it for later shows. */
    void loadAdStrategy(String userName, String position);
}
