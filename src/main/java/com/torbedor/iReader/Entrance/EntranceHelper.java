package com.torbedor.iReader.Entrance;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * Opens a URL from the app's entrances (menus, banners, links) through the page router.
 */
public class EntranceHelper {

    public static boolean openUrl(Activity activity, String url, String from) {
        return PluginRely.startActivityOrFragment(activity, url, null);
    }

    public static boolean openUrl(Activity activity, String url, boolean newActivity, boolean finishSelf) {
        return PluginRely.startActivityOrFragment(activity, url, null);
    }

    public static boolean openUrl(String url, String from) {
        return openUrl(APP.getCurrActivity(), url, from);
    }

    // ---- the reader ----

    /** Opens the store's page at url (its books), from the given place. */
    public static boolean gotoBookStore(String url, String from) {
        return openUrl(url, from);
    }
}
