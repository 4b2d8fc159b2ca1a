package com.torbedor.iReader.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's state.
 */
public class Device {

    /** The active network's type (ConnectivityManager.TYPE_*), -1 when none is connected. */
    public static int getNetType() {
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
