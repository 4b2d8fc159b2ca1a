package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** The resources of a plug-in, set in place of the app's while the plug-in's screens run. */
public class PluginResources extends Resources {

    public PluginResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        // The assets, metrics and configuration handed in are used as they are; nothing is
        // overridden here.
        super(assets, metrics, config);
    }
}
