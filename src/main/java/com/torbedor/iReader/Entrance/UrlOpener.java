package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.text.TextUtils;

/** Opens an address from the reader: the app's page router (EntranceHelper) in a new screen. */
public class UrlOpener {

    public static boolean openUrl(Activity activity, String url) {
        return !TextUtils.isEmpty(url) && EntranceHelper.openUrl(activity, url, true, false);
    }
}
