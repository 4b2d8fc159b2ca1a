package com.torbedor.iReader.tools;

import android.os.Environment;

import com.torbedor.iReader.app.APP;

import java.io.File;

/** The app's storage: its external files directory when mounted. */
public class StorageUtil {

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The root of the app's storage, ending with "/". */
    public static String getRootDir() {
        File dir = APP.getAppContext().getExternalFilesDir(null);
        // Null when shared storage is unavailable, so the internal files directory takes its
        // place.
        if (dir == null) {
            dir = APP.getAppContext().getFilesDir();
        }
        return dir.getAbsolutePath() + "/";
    }
}
