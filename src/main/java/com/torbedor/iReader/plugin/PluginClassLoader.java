package com.torbedor.iReader.plugin;

/** The class loader of a plug-in's code, with the app's loader as parent. */
public class PluginClassLoader extends ClassLoader {

    public PluginClassLoader(ClassLoader parent) {
        // Delegation goes to the parent first, so classes the app already has come from the app's
        // loader.
        super(parent);
    }
}
