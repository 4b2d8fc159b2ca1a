package com.torbedor.iReader.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The app's channel and version, as requests report them, and the device's state. */
public class Device {
    public static String CHANNEL_ID = "100001";
    public static String APP_UPDATE_VERSION = "1.0";

    /** The active network's type (ConnectivityManager.TYPE_*), -1 when none is connected. */
    public static int getNetType() {
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
