/*
 * Lazily created singleton holding the set of book ids marked free for a limited time.
 * setLimitFree adds or removes an id, and isLimitFree checks it; both are synchronized on the
 * instance.
 */
package com.torbedor.iReader.bookshelf.manager;

import java.util.HashSet;
import java.util.Set;

/** The books that are free for a limited time, as the store announces them. */
public class LimitFreeManager {
    private static LimitFreeManager sInstance;
    private final Set<String> mFreeIds = new HashSet<>();

    public static synchronized LimitFreeManager getInstance() {
        if (sInstance == null) {
            sInstance = new LimitFreeManager();
        }
        return sInstance;
    }

    /**
     * Ids are compared as strings, so "7" and "07" are different entries. Adding an id twice keeps
     * one entry, and removing an absent id does nothing.
     */
    public synchronized void setLimitFree(String bookId, boolean free) {
        if (free) {
            mFreeIds.add(bookId);
        } else {
            mFreeIds.remove(bookId);
        }
    }

    public synchronized boolean isLimitFree(String bookId) {
        return mFreeIds.contains(bookId);
    }
}
