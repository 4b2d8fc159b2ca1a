package com.torbedor.iReader.app;

import android.provider.Settings;

/** The device's model and ids. */
public class DeviceInfor {

    /** The phone model (Build.MODEL), set by Device.init. */
    public static String mModelNumber = "";

    /** The device id: the system's Android id (this app asks for no phone-state permission). */
    public static String getIMEI() {
        String id = Settings.Secure.getString(APP.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getApkPackageName() {
        return APP.getAppContext().getPackageName();
    }
}
