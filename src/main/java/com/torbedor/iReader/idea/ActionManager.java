package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

/**
 * In-app broadcasts of what the user does. The action receivers get them on the main thread,
 * whichever thread sends them.
 */
public class ActionManager {

    private static final ActionObservable sObservable = new ActionObservable();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void sendBroadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sObservable.notify(APP.getAppContext(), intent);
            }
        });
    }

    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver receiver, IntentFilter filter) {
        sObservable.register(receiver, filter);
    }

    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver receiver) {
        sObservable.unregister(receiver);
    }
}
