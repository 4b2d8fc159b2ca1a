/*
 * Stand-in for the ad plug-in and its ad SDK (loaded by PluginManager.installAdPlugin): no ad
 * network is reachable here, so the ad view it gives for each position is a plain block saying
 * it is an ad (AdView). It serves the reader's positions (isShowAd). The strategies asked for are kept, as the
 * plug-in would keep them.
 */
package com.torbedor.iReader.plugin.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.ad.ADConst;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;

import java.util.HashMap;

public class AdPluginEntry implements AdProxy {

    private final HashMap<String, String> mStrategies = new HashMap<>();

    /** Only the reader's positions (page inserts, chapter ends, the read-end banner) are served. */
    @Override
    public boolean isShowAd(Bundle params) {
        String position = params == null ? null : params.getString(ADConst.PARAM_POSITION_ID);
        return ADConst.POSITION_ID_PAGES.equals(position) || ADConst.POSITION_ID_CHAPTEREND.equals(position)
                || ADConst.POSITION_ID_READEND.equals(position);
    }

    @Override
    public IAdView getAdView(Activity activity, Handler handler, String position) {
        return new AdView(activity, handler, position);
    }

    @Override
    public synchronized void loadAdStrategy(String userName, String position) {
        mStrategies.put(position, userName == null ? "" : userName);
    }

    /** The positions whose strategy was asked for, with the user asked for. */
    public synchronized HashMap<String, String> getStrategies() {
        return new HashMap<>(mStrategies);
    }
}
