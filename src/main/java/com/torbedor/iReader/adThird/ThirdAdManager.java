package com.torbedor.iReader.adThird;

import com.torbedor.iReader.DB.SPHelper;

/** The reading time that third-party ad conversions count (minutes read, a tick each). */
public class ThirdAdManager {
    private static final String KEY = "third_ad_read_minutes";

    public static void onReadTime() {
        SPHelper sp = SPHelper.getInstance();
        // The count starts from 0 when nothing is stored.
        sp.setInt(KEY, sp.getInt(KEY, 0) + 1);
    }
}
