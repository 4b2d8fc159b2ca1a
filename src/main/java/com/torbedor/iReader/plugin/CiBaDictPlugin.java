package com.torbedor.iReader.plugin;

/** The older dictionary plug-in under the name the highlight menu gives it (see DictPlugin2). */
public class CiBaDictPlugin extends DictPlugin2 {

    /**
     * Must stay public with one String parameter, because PluginFactory finds it by reflection.
     */
    public CiBaDictPlugin(String pluginId) {
        super(pluginId);
    }
}
