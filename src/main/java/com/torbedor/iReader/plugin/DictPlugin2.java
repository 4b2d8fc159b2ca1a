package com.torbedor.iReader.plugin;

/** The older dictionary plug-in ("plugin_dict"): a dictionary file that DictWrapper reads. */
public class DictPlugin2 extends PluginItem {

    /**
     * CiBaDictPlugin passes its id straight through; there is no state of its own.
     */
    public DictPlugin2(String pluginId) {
        super(pluginId);
    }
}
