package com.torbedor.iReader.app;

import android.telephony.TelephonyManager;
import android.content.Context;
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
        // Never null: when the id cannot be read, this gives an empty string.
        return id == null ? "" : id;
    }

    // ---- the bookshelf ----

    public static String mBrand = Build.BRAND;

    public static int DisplayWidth() {
        return APP.getResources().getDisplayMetrics().widthPixels;
    }

    public static int DisplayHeight() {
        return APP.getResources().getDisplayMetrics().heightPixels;
    }

    // The device, as the reader asks about it.

    public static int DisplayWidth(android.app.Activity activity) {
        // Without an activity, the application's resources give the size.
        return activity == null ? DisplayWidth() : activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int DisplayHeight(android.app.Activity activity) {
        return activity == null ? DisplayHeight() : activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLowMemory(android.app.Activity activity) {
        android.app.ActivityManager am = (android.app.ActivityManager) com.torbedor.iReader.app.APP.getAppContext()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // True only on a device the system marks as low-RAM, not when memory happens to run low
        // now.
        return am != null && am.isLowRamDevice();
    }

    public static int getNavigationBarHeight(android.app.Activity activity) {
        android.content.res.Resources res = com.torbedor.iReader.app.APP.getResources();
        // This is the system's defined dimension, 0 when it has none by that name. It is given
        // whether or not a bar is actually shown.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The device's parameters that requests and events carry. */
    public static android.support.v4.util.ArrayMap<String, String> getBaseParams(android.app.Activity activity) {
        // "os" is the SDK level, e.g. "28". "w" and "h" are pixels, taken from the activity or
        // from the app when activity is null.
        android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
        map.put("brand", mBrand);
        map.put("model", mModelNumber);
        map.put("os", String.valueOf(android.os.Build.VERSION.SDK_INT));
        map.put("w", String.valueOf(DisplayWidth(activity)));
        map.put("h", String.valueOf(DisplayHeight(activity)));
        return map;
    }

    /** The SIM's carrier: "0" China Mobile, "1" China Unicom, "3" China Telecom, "" another or none. */
    public static String getSimType() {
        // Any failure while reading the SIM leaves op empty, so the result is "".
        String op = "";
        try {
            TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            op = tm == null || tm.getSimOperator() == null ? "" : tm.getSimOperator();
        } catch (Exception e) {
            op = "";
        }
        // getSimOperator gives the MCC and MNC run together as one string, e.g. "46001".
        if (op.equals("46000") || op.equals("46002") || op.equals("46007")) {
            return "0";
        } else if (op.equals("46001") || op.equals("46006")) {
            return "1";
        } else if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
            return "3";
        }
        return "";
    }

    // The editor and the book lists.
    /** The active network's type (ConnectivityManager.TYPE_*), -1 without a connection. */
    public static int getNetType(android.content.Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getApplicationContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // This is the raw ConnectivityManager type, so Wi-Fi comes back as TYPE_WIFI, not
        // Device.NET_WIFI. Only -1 matches Device's value (NET_NONE).
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    // The comic reader's menu.
    /** Whether the system lets an app draw under its bars (Android 4.4 and later). */
    public static boolean isCanImmersive(android.content.Context context) {
        return Build.VERSION.SDK_INT >= 19;
    }

    // ---- the cloud shelf ----

    /** The network type as it is now (Device.getNetType's values, -1 without a network). */
    public static int getNetTypeImmediately(android.content.Context context) {
        // This returns the value Device keeps, which is read from the system only on Device's
        // first call or at a network change, not now.
        return Device.getNetType();
    }
}
