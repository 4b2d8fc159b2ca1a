package com.torbedor.iReader.module.idriver.ad;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;

/** An ad view of the ad module; commands and replies travel as Bundles with ADConst's keys. */
public interface IAdView {
    Bundle transact(Bundle bundle, Callback callback);

    void setExtras(Bundle extras);

    boolean loadAd();
}
