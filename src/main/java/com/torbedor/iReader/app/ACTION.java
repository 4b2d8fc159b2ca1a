package com.torbedor.iReader.app;

import android.content.IntentFilter;

/** The app's broadcast actions, as the screens listen for them. */
public class ACTION {

    /**
     * With no actions, the filter is empty and matches no broadcast.
     */
    public static IntentFilter getIntentFilter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
