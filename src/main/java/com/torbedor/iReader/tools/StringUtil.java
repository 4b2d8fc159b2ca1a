package com.torbedor.iReader.tools;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---- the bookshelf (issue 10) ----

    public static boolean isExistingFile(String path) {
        return path != null && path.length() > 0 && new java.io.File(path).isFile();
    }
}
