package com.torbedor.iReader.app;

import java.io.File;

/** Clears what an earlier version left in the app's cache folder. */
public class AppCleaner {

    public static void clear() {
        delete(new File(PATH.getCacheDir()), false);
    }

    /**
     * Depth first: a folder's children go before the folder itself, because a non-empty folder
     * cannot be deleted. The root (self false) stays.
     */
    private static void delete(File f, boolean self) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c, true);
            }
        }
        if (self) {
            f.delete();
        }
    }
}
