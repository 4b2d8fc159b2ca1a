package com.torbedor.iReader.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/** The app's version and channel and the device's network state. */
public class Device {

    /** The version id (the manifest's versionCode, a number) that the server and the stored "iReader_version" compare with. */
    public static String APP_UPDATE_VERSION = "";
    /** The distribution channel (manifest meta-data "CHANNEL_ID"). */
    public static String CHANNEL_ID = "";

    public static final int NET_NONE = -1;
    public static final int NET_MOBILE = 0;
    public static final int NET_WIFI = 3;
    private static final int NET_UNKNOWN = -2;

    /**
     * NET_UNKNOWN means the state has not been read yet, and getNetType asks the system on its
     * first call.
     */
    private static int sNetType = NET_UNKNOWN;

    /** Reads the version and channel from the package and the model from the system. */
    public static void init() {
        Context ctx = APP.getAppContext();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            // versionCode is stored as text, e.g. 120 becomes "120".
            APP_UPDATE_VERSION = String.valueOf(info.versionCode);
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // The channel stays empty when the CHANNEL_ID meta-data is missing.
            if (ai.metaData != null && ai.metaData.get("CHANNEL_ID") != null) {
                CHANNEL_ID = String.valueOf(ai.metaData.get("CHANNEL_ID"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version (and perhaps the channel) keep their empty defaults, but the
            // model below is still read.
            e.printStackTrace();
        }
        DeviceInfor.mModelNumber = Build.MODEL;
    }

    /** NET_NONE, NET_MOBILE or NET_WIFI: as the last network change left it, or as it stands at the first call. */
    public static int getNetType() {
        if (sNetType == NET_UNKNOWN) {
            updateNetworkState(APP.getAppContext());
        }
        return sNetType;
    }

    /**
     * No connectivity service or no connected network gives NET_NONE. Any connection other than
     * Wi-Fi counts as NET_MOBILE.
     */
    static void updateNetworkState(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            sNetType = NET_NONE;
        } else {
            sNetType = ni.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
        }
    }

    /** The network as getNetType gives it (NET_NONE: none). */
    public static int getNetworkState() {
        return getNetType();
    }
}
