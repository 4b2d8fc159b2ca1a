package com.torbedor.iReader.ad;

import com.torbedor.iReader.DB.SPHelper;

/** The master switch of the app's ads (on unless it was switched off). */
public class AdSwitch {

    public static final String KEY_AD_SWITCH = "ad_switch_enabled";

    public static boolean isEnabled() {
        // Defaults to true, so ads are on when no value is stored.
        return SPHelper.getInstance().getBoolean(KEY_AD_SWITCH, true);
    }
}
