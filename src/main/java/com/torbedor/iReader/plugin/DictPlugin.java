package com.torbedor.iReader.plugin;

import com.torbedor.iReader.tools.Util;

/**
 * The dictionary plug-in ("plugin_dict2"). Its dictionary (PluginRely.IDict) is code that the plug-in
 * brings, named in its plugin.meta; without the plug-in it has none and the reader falls back on DictWrapper.
 */
public class DictPlugin extends PluginItem {
    private PluginRely.IDict mDict;

    public DictPlugin(String pluginId) {
        super(pluginId);
    }

    /** The plug-in's dictionary, loaded on first use once the plug-in is installed; null otherwise. */
    public PluginRely.IDict getDict() {
        initDict();
        return mDict;
    }

    public PluginRely.IDict getPluginInfo() {
        return getDict();
    }

    /** Loads the installed plug-in's dictionary: its entry class names it in plugin.meta ("dict"). */
    public void initDict() {
        // Loads at most once. A failed load leaves mDict null, so the next call tries again.
        if (mDict != null || !PluginUtil.isInstalled(mPluginId)) {
            return;
        }
        java.util.Properties meta = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(PluginUtil.getPlugDir(mPluginId) + PluginUtil.META)) {
            meta.load(in);
            String cls = meta.getProperty("dict");
            if (cls != null) {
                // The class must be reachable through Class.forName, implement IDict and have a
                // public no-argument constructor; anything else ends in the catch.
                mDict = (PluginRely.IDict) Class.forName(cls).newInstance();
            }
        } catch (Exception e) {
            mDict = null;
        }
    }

    public boolean needUpdate(double newestVersion) {
        return getCurrVersion() < newestVersion;
    }

    public static String buildYoudaoUrl(String keyword) {
        return "https://dict.youdao.com/search?q=" + Util.urlEncode(keyword);
    }
}
