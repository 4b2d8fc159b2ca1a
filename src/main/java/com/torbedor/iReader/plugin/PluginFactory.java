package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.PluginLauncher;

import java.util.HashMap;
import java.util.Map;

/** The app's plug-ins by id, and the pages that plug-ins hold (search). */
public class PluginFactory {

    public static final String SEARCH_PLUGIN_ID = "pluginwebdiff_search";
    public static final String SEARCH_PAGE = "SearchFragment";

    /** The class of each plug-in that the app drives through its own type; others are plain PluginItems. */
    private static final Map<String, String> PLUGIN_CLASSES = new HashMap<>();

    static {
        PLUGIN_CLASSES.put("plugin_dict2", "com.torbedor.iReader.plugin.DictPlugin");
        PLUGIN_CLASSES.put("plugin_dict", "com.torbedor.iReader.plugin.CiBaDictPlugin");
    }

    public static PluginItem createPlugin(String pluginId) {
        String cls = PLUGIN_CLASSES.get(pluginId);
        if (cls != null) {
            try {
                // Each listed class needs a public (String) constructor. Any reflection failure
                // falls through to a plain PluginItem, so this never returns null.
                return (PluginItem) Class.forName(cls).getConstructor(String.class).newInstance(pluginId);
            } catch (Exception e) {
                // not in the build: a plain plug-in
            }
        }
        return new PluginItem(pluginId);
    }

    /** Opens the search plug-in's page; from says which screen opened it (2 store, 3 shelf and local files). */
    public static boolean launchSearchPlugin(Activity activity, int from) {
        return launchSearchPlugin(activity, new Bundle(), from);
    }

    /** Opens search with the hint word as its keyword. */
    public static boolean launchSearchPlugin(Activity activity, int from, String hint) {
        Bundle args = new Bundle();
        args.putString("keyWord", hint);
        return launchSearchPlugin(activity, args, from);
    }

    public static boolean launchSearchPlugin(Activity activity, Bundle args, int from) {
        // Writes "from" into the caller's bundle, so that bundle is changed.
        args.putInt("from", from);
        return PluginRely.startActivityOrFragment(activity,
                PluginLauncher.getPluginPrefix(SEARCH_PLUGIN_ID) + "/" + SEARCH_PAGE, args);
    }
}
