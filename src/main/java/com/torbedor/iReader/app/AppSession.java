package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

/** The server session that requests carry; cleared when the user changes or signs out. */
public class AppSession {

    static final String KEY_SESSION = "app_session";

    public static void clearSession() {
        SPHelper.getInstance().setString(KEY_SESSION, "");
    }
}
