package com.torbedor.iReader.crashcollect;

import android.util.Log;

/** The app's crash collection. */
public class CrashHandler {

    /** Reports a caught failure under its tag without ending the app. */
    public static void throwCustomCrash(String tag, Throwable e) {
        // Only logs at error level. The throwable is not rethrown, so the caller carries on.
        Log.e("CrashHandler", tag, e);
    }

    /** Reports a fault the app found itself, without stopping the app. */
    public static void throwCustomCrash(Throwable e) {
        // Logged under the fixed tag "custom crash".
        throwCustomCrash("custom crash", e);
    }
}
