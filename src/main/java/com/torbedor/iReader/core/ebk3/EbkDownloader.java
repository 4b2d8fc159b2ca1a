package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.PATH;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The chapters of online books waiting to be fetched, by their file (PATH.getChapPathName), and
 * each book's state. The fetching itself goes through the chapter endpoint of the book server,
 * which the server stand-in doesn't serve yet: chapters stay queued.
 */
public class EbkDownloader {
    private static final EbkDownloader sInstance = new EbkDownloader();
    private final LinkedHashSet<String> mTasks = new LinkedHashSet<>();
    private final HashMap<Integer, Integer> mBookStatus = new HashMap<>();

    public static EbkDownloader getInstance() {
        return sInstance;
    }

    /** Queues a chapter (type 0 for reading, 1 for the cache); its key (the chapter's file) cancels it. */
    public synchronized String download(int bookId, int chapId, int type) {
        String key = PATH.getChapPathName(bookId, chapId);
        mTasks.add(key);
        return key;
    }

    public synchronized void cancelDownload(String chapPath) {
        mTasks.remove(chapPath);
    }

    /** Drops the book's queued chapters. */
    public synchronized void stopBookTasks(int bookId, int type) {
        String prefix = PATH.getChapPathName(bookId, 0);
        prefix = prefix.substring(0, prefix.lastIndexOf('/') + 1);
        java.util.Iterator<String> it = mTasks.iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
    }

    public synchronized void setBookStatus(int bookId, int status) {
        mBookStatus.put(bookId, status);
    }
}
