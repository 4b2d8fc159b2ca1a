package com.torbedor.iReader.plugin;

import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

/** Installs the app's plug-ins and registers what they implement. */
public class PluginManager {

    /** The ad plug-in's entry class: an AdProxy with a no-argument constructor. */
    public static final String AD_PLUGIN_ENTRY = "com.torbedor.iReader.plugin.ad.AdPluginEntry";

    private static boolean sAdInstalled;

    /** Loads the ad plug-in once and registers its AdProxy; without the plug-in no AdProxy is registered. */
    public static synchronized void installAdPlugin() {
        // Set only after a successful register, so a failed load is tried again on the next call.
        if (sAdInstalled) {
            return;
        }
        try {
            // Loaded through the app's own class loader, so the entry class must be in the app;
            // true runs its static initialisers now.
            Class<?> entry = Class.forName(AD_PLUGIN_ENTRY, true, PluginManager.class.getClassLoader());
            ProxyFactory.register(AdProxy.class, (AdProxy) entry.newInstance());
            sAdInstalled = true;
        } catch (Exception e) {
            LOG.E("PluginManager", "ad plug-in not installed: " + e);
        }
    }

    // ---- the bookshelf ----

    /** Whether the plug-in of that id is installed; plug-ins are code this app would load, and none is here. */
    public static boolean isInstall(String pluginId) {
        return false;
    }

    // ---- the reader: one plug-in's manager ----

    private String mPluginId;

    public PluginManager(String pluginId) {
        mPluginId = pluginId;
    }

    /** Whether newestVersion is newer than the plug-in's installed version. */
    public boolean hasUpdate(double newestVersion) {
        return new PluginItem(mPluginId).hasUpdate(newestVersion);
    }
}
