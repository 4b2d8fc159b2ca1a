package com.torbedor.iReader.plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A plug-in by its id: installed when its plugin.meta is there, at the version that the meta names. */
public class PluginItem {

    protected final String mPluginId;

    public PluginItem(String pluginId) {
        mPluginId = pluginId;
    }

    public String getPluginId() {
        return mPluginId;
    }

    /** The installed version ("version" in plugin.meta), 0 when not installed. */
    public double getCurrVersion() {
        // Checked first so a missing plug-in costs no file open.
        if (!PluginUtil.isInstalled(mPluginId)) {
            return 0;
        }
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(PluginUtil.getPlugDir(mPluginId) + PluginUtil.META)) {
            meta.load(in);
            // A missing key reads as "0"; an unreadable or non-numeric meta also gives 0, the same
            // as not installed.
            return Double.parseDouble(meta.getProperty("version", "0"));
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the plug-in is installed at least at minVersion. checkNewest asks for the newest
     * version too, which no plug-in list here knows: the installed one counts as the newest.
     */
    public boolean isInstall(double minVersion, boolean checkNewest) {
        // checkNewest does not change the result.
        return PluginUtil.isInstalled(mPluginId) && getCurrVersion() >= minVersion;
    }

    // ---- the reader ----

    /** Whether newestVersion is newer than the installed version. */
    public boolean hasUpdate(double newestVersion) {
        return getCurrVersion() < newestVersion;
    }
}
