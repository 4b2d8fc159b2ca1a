package com.torbedor.iReader.app;

import java.io.File;

/** The app's directories; each ends with "/". */
public class PATH {

    public static String getBackupDir() {
        File dir = new File(APP.getAppContext().getFilesDir(), "backup");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
