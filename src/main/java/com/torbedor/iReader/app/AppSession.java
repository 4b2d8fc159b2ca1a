package com.torbedor.iReader.app;

import android.webkit.CookieManager;

/** The web session that the app's pages share with the server. */
public class AppSession {

    /** Forgets the session: the server's cookies go. */
    public static void clearSession() {
        // With a null callback the removal runs without reporting when it is done or whether
        // anything was removed.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
