package com.torbedor.iReader.plugin;

import com.torbedor.iReader.app.APP;

import java.io.File;

/**
 * Where plug-ins live: each under plugins/<id>/ in the app's files, installed when its
 * plugin.meta is there.
 */
public class PluginUtil {

    public static final String META = "plugin.meta";

    public static File getPluginsDir() {
        return new File(APP.getAppContext().getFilesDir(), "plugins");
    }

    public static String getPlugDir(String pluginId) {
        // The trailing separator lets callers append file names: getPlugDir(id) + META gives
        // .../plugins/<id>/plugin.meta.
        return new File(getPluginsDir(), pluginId).getAbsolutePath() + File.separator;
    }

    public static boolean isInstalled(String pluginId) {
        // The check uses isFile, so a directory of that name does not count as installed.
        return new File(getPlugDir(pluginId) + META).isFile();
    }

    /** The newest version of a plug-in that the app knows of: no plug-in list comes from the server, so the installed one. */
    public static double getPluginNewestVersion(String pluginId) {
        return PluginFactory.createPlugin(pluginId).getCurrVersion();
    }
}
