package com.torbedor.iReader.tools;

import android.os.Environment;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/** The state of the storage the app keeps its files on. */
public class StorageUtil {

    /** Whether the app's backup directory can be written. */
    public static boolean isStorageReady() {
        return new File(PATH.getBackupDir()).canWrite();
    }

    /** The shared storage's root, ending with '/'. */
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
