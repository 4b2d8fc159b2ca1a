package com.torbedor.iReader.crashcollect;

import android.util.Log;

import com.torbedor.iReader.tools.LOG;

/** The app's crash reports. */
public class CrashHandler {

    /** Reports a fault the app found itself, without stopping the app. */
    public static void throwCustomCrash(Throwable e) {
        LOG.E("CrashHandler", "custom crash: " + Log.getStackTraceString(e));
    }
}
