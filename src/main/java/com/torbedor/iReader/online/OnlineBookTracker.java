package com.torbedor.iReader.online;

/** The book open in the reader (its shelf row id), which the store's pages ask about. */
public class OnlineBookTracker {
    private static final OnlineBookTracker sInstance = new OnlineBookTracker();
    /**
     * -1 until a book is set.
     */
    private long mCurrentBook = -1;

    public static OnlineBookTracker getInstance() {
        return sInstance;
    }

    /**
     * Synchronized because the store's pages may ask from other threads.
     */
    public synchronized void setCurrentBook(long id) {
        mCurrentBook = id;
    }

    public synchronized long getCurrentBook() {
        return mCurrentBook;
    }
}
