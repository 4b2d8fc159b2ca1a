package com.torbedor.iReader.tools;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---- the bookshelf ----

    public static boolean isExistingFile(String path) {
        return path != null && path.length() > 0 && new java.io.File(path).isFile();
    }

    /** How many ASCII letters the text holds; the dictionary marks a word with any as English. */
    public static int getEnglishCharCount(String s) {
        int count = 0;
        // A null text counts 0.
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII letters count; accented or full-width letters do not.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                count++;
            }
        }
        return count;
    }

    public static boolean isBlank(String s) {
        // trim() removes only characters up to U+0020, so a full-width space is not blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        // The literal text "null" also counts as empty, but "NULL" does not.
        return isEmpty(s) || "null".equals(s);
    }

    // ---- a book's notes ----

    /** Null, empty or only white space. */
    public static boolean isEmptyText(String s) {
        return s == null || s.trim().length() == 0;
    }
}
