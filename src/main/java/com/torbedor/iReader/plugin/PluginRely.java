package com.torbedor.iReader.plugin;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

/** What the plug-ins rely on from the app. */
public class PluginRely {

    public static void registerReceiverLocalBroadcast(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiverLocalBroadcast(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }
}
