package com.torbedor.iReader.app;

import java.io.File;

/** The app's directories, each ending with '/', made on first use. */
public class PATH {

    private static String getRootDir() {
        File ext = APP.getAppContext().getExternalFilesDir(null);
        File root = ext != null ? ext : APP.getAppContext().getFilesDir();
        return root.getAbsolutePath() + "/iReader/";
    }

    private static String dir(String name) {
        String path = getRootDir() + name + "/";
        new File(path).mkdirs();
        return path;
    }

    public static String getBookDir() {
        return dir("books");
    }

    public static String getFontDir() {
        return dir("fonts");
    }

    public static String getCacheDir() {
        return dir("cache");
    }

    public static String getBackupDir() {
        return dir("backup");
    }

    public static String getDownloadDir() {
        return dir("download");
    }

    public static String getSkinDir() {
        return dir("skins");
    }
}
