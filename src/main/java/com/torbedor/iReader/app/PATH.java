package com.torbedor.iReader.app;

import com.vellelor.iReader.shiguang.R;

import java.io.File;

/** The app's directories, each ending with '/', made on first use. */
public class PATH {

    private static String getRootDir() {
        File ext = APP.getAppContext().getExternalFilesDir(null);
        // Without external storage, the internal files folder is used, and then every path lives
        // under it.
        File root = ext != null ? ext : APP.getAppContext().getFilesDir();
        return root.getAbsolutePath() + "/iReader/";
    }

    private static String dir(String name) {
        String path = getRootDir() + name + "/";
        // The folder is made on every call; mkdirs does nothing when it already exists.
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

    // ---- the bookshelf ----

    private static boolean sFeeTemplatesChecked;

    /**
     * Downloaded covers of books and banners, and the reader's fee page templates (ChapterFeePresenter
     * reads them here), put in from the app's raw resources when missing (looked at once a run: covers
     * are asked for here at every book's row).
     */
    public static String getCoverDir() {
        String path = dir("covers");
        // This is checked once per process, so a template deleted later in the run is not put
        // back.
        if (sFeeTemplatesChecked) {
            return path;
        }
        sFeeTemplatesChecked = true;
        String[] names = {"order", "order_h", "order_v_h", "order_content"};
        // Three names share one template. The two arrays must stay the same length and in step.
        int[] templates = {R.raw.order, R.raw.order, R.raw.order, R.raw.order_content};
        for (int i = 0; i < names.length; i++) {
            // Only a missing file is copied, so a template already there is never overwritten.
            if (!new File(path + names[i] + ".xhtml").isFile()) {
                com.torbedor.iReader.tools.FILE.copy(APP.getAppContext().getResources().openRawResource(templates[i]),
                        path + names[i] + ".xhtml");
            }
        }
        return path;
    }

    // The reader's chapter files: <book dir>/chap/<bookId>/<chapId>.chap for online books.

    public static String getChapDir() {
        return getBookDir() + "chap/";
    }

    public static String getChapPathName(int bookId, int chapId) {
        // E.g. book 12, chapter 5 gives <book dir>/chap/12/5.chap.
        return getChapDir() + bookId + "/" + chapId + ".chap";
    }

    /** The chapter id in a chapter file's name, -1 for another file. */
    public static int getChapIDByChapPathName(String path) {
        if (path == null || !path.endsWith(".chap")) {
            return -1;
        }
        // E.g. ".../chap/12/5.chap" gives 5. A name that is not a number, such as "x.chap", gives
        // -1, and so does a path without '/' that is not a number.
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".chap".length());
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // The book-list detail.
    /** Where a user's avatar from that address is kept. */
    public static String getUsrHeadPicPath(String url) {
        // A null address gives "head_0".
        return getCacheDir() + "head_" + (url == null ? 0 : url.hashCode());
    }

    // ---- the reader: serialized books and covers ----

    /** A serialized book's chapter files: <book dir>/serial/<bookId>/c-<chapId>.zycp. */
    public static String getSerializedEpubBookDir(int bookId) {
        String path = getBookDir() + "serial/" + bookId + "/";
        new File(path).mkdirs();
        return path;
    }

    public static String getSerializedEpubChapPathName(int bookId, int chapId) {
        return getSerializedEpubBookDir(bookId) + "c-" + chapId + ".zycp";
    }

    /** A shared resource package of serialized books at its version (0 while it is being fetched). */
    public static String getSerializedEpubResPathName(int resId, int version) {
        String path = getBookDir() + "pubres/" + resId + "/";
        new File(path).mkdirs();
        // E.g. resource 7 at version 3 gives <book dir>/pubres/7/3.zycr.
        return path + version + ".zycr";
    }

    /** The cover kept for the book file. */
    public static String getCoverPathName(String bookFile) {
        // Only the file name without its extension counts, so books of the same name in different
        // folders share one cover.
        return getCoverDir() + com.torbedor.iReader.tools.FILE.getNameNoPostfix(bookFile) + ".jpg";
    }

    public static String getBookCoverPath(String bookFile) {
        return getCoverPathName(bookFile);
    }

    /** Whether the book file lies in the app's own storage (no SD card needed for it). */
    public static boolean isInternalBook(String bookFile) {
        // This is a plain prefix test on the internal files path, so a book under the external
        // files folder does not count as internal.
        return bookFile != null && bookFile.startsWith(APP.getAppContext().getFilesDir().getAbsolutePath());
    }

    // ---- a book's notes ----

    /** Where a book's notes are exported to (text files). */
    public static String getNoteBook() {
        return dir("notes");
    }
}
