/*
 * Keeps the set of book files whose whole-book download is running, in one instance made at class
 * load. Cancelling here only drops the file from the set, under the instance lock.
 */
package com.torbedor.iReader.core.ebk3;

import java.util.HashSet;

/** The whole-book downloads under way, by the book's file. */
public class EbkTaskManager {
    private static final EbkTaskManager sInstance = new EbkTaskManager();
    private final HashSet<String> mTasks = new HashSet<>();

    public static EbkTaskManager getInstance() {
        return sInstance;
    }

    public synchronized boolean hasTask(String bookFile) {
        return mTasks.contains(bookFile);
    }

    public synchronized void cancelTask(String bookFile) {
        mTasks.remove(bookFile);
    }
}
