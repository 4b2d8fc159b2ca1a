package com.torbedor.iReader.core.ebk3;

/** The state of the online (EBK3) books' reading: whether the reader is to close once a chapter is in. */
public class Ebk3Manager {
    private static final Ebk3Manager sInstance = new Ebk3Manager();
    /**
     * Starts false and stays set until setPendingExit(false). No lock guards it.
     */
    private boolean mPendingExit;

    public static Ebk3Manager getInstance() {
        return sInstance;
    }

    public boolean isPendingExit() {
        return mPendingExit;
    }

    public void setPendingExit(boolean pending) {
        mPendingExit = pending;
    }
}
