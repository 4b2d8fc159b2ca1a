package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;

/** Opens the plug-ins' pages that the reader uses: the fonts and the dictionary. */
public class Plugin {

    /** The fonts' page (a request code for the reader's result). */
    public static void startFont(Activity activity, Bundle args, int requestCode) {
        PluginLauncher.startFragment(activity, PluginLauncher.getPluginPrefix("pluginwebdiff_font") + "/FontFragment", args, requestCode, true);
    }

    /**
     * The dictionary plug-in's page, for its install or update: its package is downloaded (a download
     * that runs goes on) and the plug-in's loading page follows it.
     */
    public static void startPluginDICT(Activity activity) {
        FileDownloadManager.getInstance().downloadPlugin("plugin_dict2");
        PluginRely.startActivityOrFragment(activity, PluginLauncher.getPluginPrefix("plugin_dict2") + "/DictFragment", null);
    }
}
