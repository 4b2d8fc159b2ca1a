package com.torbedor.iReader.DB;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/** Preferences of passing state (guides shown, tips seen), a file of their own beside SPHelper's. */
public class SPHelperTemp extends SPHelper {
    private static SPHelperTemp sInstance;

    private SPHelperTemp() {
        super("ireader_sp_temp");
    }

    public static synchronized SPHelperTemp getInstance() {
        if (sInstance == null) {
            sInstance = new SPHelperTemp();
        }
        return sInstance;
    }

    public long getLong(String key, long defValue) {
        return APP.getAppContext().getSharedPreferences("ireader_sp_temp", Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        APP.getAppContext().getSharedPreferences("ireader_sp_temp", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
