package com.torbedor.iReader.read.Core.Class;

/** The reader's engine state shared across screens: the path of the book that is open ("" when none). */
public class CoreState {
    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final CoreState sInstance = new CoreState();

    private String mCurrentPath = "";

    public static CoreState getInstance() {
        return sInstance;
    }

    /**
     * Null is stored as "", so getCurrentPath never returns null.
     */
    public synchronized void setCurrentPath(String path) {
        mCurrentPath = path == null ? "" : path;
    }

    public synchronized String getCurrentPath() {
        return mCurrentPath;
    }
}
