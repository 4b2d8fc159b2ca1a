// Stand-in for the tracking SDK's log helper (com.reyun.tracking.common.Logger), which no registry serves.
package com.reyun.tracking.common;

import android.util.Log;

public class Logger {

    public static void e(String tag, String msg) {
        if (ReYunConst.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
