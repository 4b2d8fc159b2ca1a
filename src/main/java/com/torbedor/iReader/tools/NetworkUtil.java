/*
 * Reports whether a network is connected and gives a readable name for it through
 * ConnectivityManager; getNetTypeName uses the caller's context and isAvailable the app's own.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /** "WIFI", "MOBILE (LTE)"…, or "" without a connected network. */
    public static String getNetTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Wi-Fi and mobile get fixed names, and any other type keeps the system's own name.
        String name = info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : info.getTypeName();
        String sub = info.getSubtypeName();
        // The subtype is added in brackets only when present: a mobile LTE link gives "MOBILE
        // (LTE)", and a link with no subtype gives just its name, such as "WIFI".
        return (name == null ? "" : name) + (sub == null || sub.isEmpty() ? "" : " (" + sub + ")");
    }

    /** Whether a network is up. */
    public static boolean isAvailable() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) com.torbedor.iReader.app.APP.getAppContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
