package com.torbedor.iReader.tools;

import android.util.Log;

/** The app's log helpers: d/D debug, I info, e/E error. */
public class LOG {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", because android.util.Log throws on a
        // null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void D(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void I(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void e(Throwable e) {
        // The forms without a tag all log under "LOG".
        Log.e("LOG", String.valueOf(e), e);
    }

    public static void d(String msg) {
        Log.d("LOG", String.valueOf(msg));
    }

    /** Marks a point of the start with the time since the process started. */
    public static void time(String mark) {
        // getStartElapsedRealtime exists from API 24. Below that, start is 0 and the figure is the
        // time since boot.
        long start = android.os.Build.VERSION.SDK_INT >= 24 ? android.os.Process.getStartElapsedRealtime() : 0;
        Log.i("LOG_TIME", mark + " at " + (android.os.SystemClock.elapsedRealtime() - start) + " ms");
    }

    // ---- the cloud shelf ----

    public static void e(String msg) {
        Log.e("LOG", String.valueOf(msg));
    }
}
