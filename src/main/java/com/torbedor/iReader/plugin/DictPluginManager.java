package com.torbedor.iReader.plugin;

/** The installer of the dictionary plug-ins; the reader holds a field of it that nothing sets. */
public interface DictPluginManager {
}
