package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;

/** App-wide access points. */
public class APP {

    /** The application context: the running Application, as the framework holds it. */
    public static Context getAppContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static String getString(int resId) {
        return getAppContext().getString(resId);
    }
}
