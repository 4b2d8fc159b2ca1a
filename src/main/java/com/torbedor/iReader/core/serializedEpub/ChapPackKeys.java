package com.torbedor.iReader.core.serializedEpub;

import java.util.HashSet;

/** The keys of a book's chapter-pack tasks (buying, fetching), and the books with tasks. */
public class ChapPackKeys {
    private static final HashSet<Integer> sBooks = new HashSet<>();

    /**
     * For example, book "42" has the key "chappack_42", the fee key "chappack_42_fee" and the
     * download key "chappack_42_download".
     */
    public static String getTaskKey(String bookId) {
        return "chappack_" + bookId;
    }

    public static String getFeeTaskKey(String bookId) {
        return getTaskKey(bookId) + "_fee";
    }

    public static String getDownloadTaskKey(String bookId) {
        return getTaskKey(bookId) + "_download";
    }

    /** The book's tasks are over. */
    public static synchronized void clear(int bookId) {
        // Clearing a book that has no tasks does nothing.
        sBooks.remove(bookId);
    }
}
