// Stand-in for the tracking SDK's constants (com.reyun.tracking.common.ReYunConst), which no registry serves.
package com.reyun.tracking.common;

import config.SdkConfig;

public class ReYunConst {
    public static boolean DEBUG = SdkConfig.DEBUG_ENABLED;

    /** The kinds of traffic the SDK sends; each gets its own worker queue. */
    public enum BusinessType {
        Tracking, PkgInfo
    }
}
