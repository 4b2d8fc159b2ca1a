package com.torbedor.iReader.DB;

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
}
