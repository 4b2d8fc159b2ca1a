/*
 * Keeps a set of book file paths in one instance made at class load. Checking and removing a path
 * both lock it, so calls from several threads don't interleave.
 */
package com.torbedor.iReader.core.ebk3;

import java.util.HashSet;

/** The books (by file) whose chapter keys are being fetched. */
public class DownloadKeyCache {
    private static final DownloadKeyCache sInstance = new DownloadKeyCache();
    private final HashSet<String> mKeys = new HashSet<>();

    public static DownloadKeyCache getInstance() {
        return sInstance;
    }

    public synchronized boolean contains(String path) {
        return mKeys.contains(path);
    }

    public synchronized void remove(String path) {
        mKeys.remove(path);
    }
}
