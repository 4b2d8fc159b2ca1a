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
        return id == null ? "" : id;
    }

    /** The SIM's carrier: "0" China Mobile, "1" China Unicom, "3" China Telecom, "" another or none. */
    public static String getSimType() {
        String op = "";
        try {
            TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            op = tm == null || tm.getSimOperator() == null ? "" : tm.getSimOperator();
        } catch (Exception e) {
            op = "";
        }
        if (op.equals("46000") || op.equals("46002") || op.equals("46007")) {
            return "0";
        } else if (op.equals("46001") || op.equals("46006")) {
            return "1";
        } else if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
            return "3";
        }
        return "";
    }
}
