package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.vellelor.iReader.shiguang.R;

/** The scan entry: opens the scan page, which the scan plug-in holds; tells the user when a book needs a plug-in that is not installed. */
public class CaptureLauncher {

    public static final String CAPTURE_PAGE = PluginLauncher.getPluginPrefix("pluginwebdiff_capture") + "/CaptureFragment";

    public static boolean launch(Activity activity) {
        return PluginRely.startActivityOrFragment(activity, CAPTURE_PAGE, null);
    }

    public static void promptPdfPlugin() {
        APP.showToast(R.string.bookshelf_need_pdf_plugin);
    }

    public static void promptOfficePlugin() {
        APP.showToast(R.string.bookshelf_need_office_plugin);
    }
}
