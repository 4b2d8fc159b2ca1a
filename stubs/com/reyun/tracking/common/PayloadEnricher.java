// Stand-in for the tracking SDK's payload helper (com.reyun.tracking.common.PayloadEnricher), which no registry
// serves: it adds the device context and the app's identity to an event before it is sent.
package com.reyun.tracking.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import config.SdkConfig;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadEnricher {

    public static void addContextFields(JSONObject json, Context context) {
        try {
            json.put("os", "Android");
            json.put("osversion", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("tz", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            Logger.e("Tracking", "context fields: " + e);
        }
    }

    public static void addAppFields(JSONObject json, Context context) {
        try {
            json.put("pkgname", context.getPackageName());
            String version = "";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName == null ? "" : info.versionName;
            } catch (Exception e) {
                Logger.e("Tracking", "no package info: " + e);
            }
            json.put("appversion", version);
            json.put("sdkversion", SdkConfig.VERSION_NAME);
        } catch (JSONException e) {
            Logger.e("Tracking", "app fields: " + e);
        }
    }
}
