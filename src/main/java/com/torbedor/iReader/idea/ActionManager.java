package com.torbedor.iReader.idea;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

/** In-app broadcasts of what the user does. */
public class ActionManager {

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }
}
