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

    // The editor and the book lists (issue 18).
    /** The active network's type (ConnectivityManager.TYPE_*), -1 without a connection. */
    public static int getNetType(android.content.Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getApplicationContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    // The comic reader's menu (issue 18).
    /** Whether the system lets an app draw under its bars (Android 4.4 and later). */
    public static boolean isCanImmersive(android.content.Context context) {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static int getNavigationBarHeight(android.app.Activity activity) {
        return activity == null ? 0 : com.torbedor.iReader.tools.Util.getBottomStatusHeight(activity);
    }

    // The book-list detail (issue 18).
    public static int DisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }
}
