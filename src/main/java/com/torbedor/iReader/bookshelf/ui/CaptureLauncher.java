package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;

/** The scan entry: opens the scan page, which the scan plug-in holds. */
public class CaptureLauncher {

    public static final String CAPTURE_PAGE = PluginLauncher.getPluginPrefix("pluginwebdiff_capture") + "/CaptureFragment";

    public static boolean launch(Activity activity) {
        return PluginRely.startActivityOrFragment(activity, CAPTURE_PAGE, null);
    }
}
