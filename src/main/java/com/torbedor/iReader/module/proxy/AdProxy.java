package com.torbedor.iReader.module.proxy;

import android.os.Bundle;

/** The app's side of the ad module. */
public interface AdProxy {
    /** Whether an ad is shown for the position and source in params (ADConst's keys). */
    boolean isShowAd(Bundle params);
}
