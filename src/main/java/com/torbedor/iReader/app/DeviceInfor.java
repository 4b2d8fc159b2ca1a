package com.torbedor.iReader.app;

import android.os.Build;
import android.provider.Settings;

/** Facts about this device. */
public class DeviceInfor {
    public static String mModelNumber = Build.MODEL;

    public static String getApkPackageName() {
        return APP.getAppContext().getPackageName();
    }

    /** The device's identifier; the Android id, since apps may no longer read the IMEI. */
    public static String getIMEI() {
        String id = Settings.Secure.getString(APP.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // ---- the cloud shelf (issue 16) ----

    public static int DisplayWidth() {
        return APP.getResources().getDisplayMetrics().widthPixels;
    }

    /** The network type as it is now (Device.getNetType's values, -1 without a network). */
    public static int getNetTypeImmediately(android.content.Context context) {
        return Device.getNetType();
    }
}
