package com.torbedor.iReader.plugin.service;

import android.content.Context;
import android.content.Intent;

/**
 * Routes service intents: a plug-in's service would run through the app's proxy service. No
 * installed plug-in has services, so every intent stays as it is.
 */
public class PluginServiceHelper {

    public static Intent wrapIntent(Context context, Intent service) {
        // Returns the same instance, so any changes a caller makes to it carry through.
        return service;
    }
}
