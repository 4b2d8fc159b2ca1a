package com.torbedor.iReader.online;

/**
 * An online read that the store handed to the reader and that is still to be checked (the book's
 * state on the server); none is handed here, so none is pending.
 */
public class OnlineManager {
    private static final OnlineManager sInstance = new OnlineManager();
    /**
     * Nothing here sets it, so hasPendingState always returns false.
     */
    private boolean mPending;
    private boolean mValid = true;

    public static OnlineManager getInstance() {
        return sInstance;
    }

    public boolean hasPendingState() {
        return mPending;
    }

    public boolean isStateValid() {
        return mValid;
    }

    /**
     * Back to the start state: nothing pending and the state valid.
     */
    public void clearPendingState() {
        mPending = false;
        mValid = true;
    }
}
