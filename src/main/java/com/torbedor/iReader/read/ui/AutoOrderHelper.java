package com.torbedor.iReader.read.ui;

import java.util.HashMap;

/**
 * The auto-order choices made in the reader (the fee page's "buy the next chapters automatically"),
 * by book, until the reader closes; the book's own setting counts for the books without one.
 */
public class AutoOrderHelper {
    private static final AutoOrderHelper sInstance = new AutoOrderHelper();
    /**
     * isAutoOrder treats an absent book and a false entry alike; contains tells them apart.
     */
    private final HashMap<Integer, Boolean> mAutoOrder = new HashMap<>();

    public static AutoOrderHelper getInstance() {
        return sInstance;
    }

    /**
     * Every access is synchronized on the single instance, so the map can be used from any thread.
     */
    public synchronized boolean contains(int bookId) {
        return mAutoOrder.containsKey(bookId);
    }

    public synchronized boolean isAutoOrder(int bookId) {
        Boolean auto = mAutoOrder.get(bookId);
        return auto != null && auto;
    }

    public synchronized void clear() {
        mAutoOrder.clear();
    }
}
