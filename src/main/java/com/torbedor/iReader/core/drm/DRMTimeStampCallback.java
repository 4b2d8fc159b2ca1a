package com.torbedor.iReader.core.drm;

/** The server's time for the licence check, or why it couldn't be had. */
public interface DRMTimeStampCallback {
    /**
     * The time stamp arrives as text; no format is fixed here.
     */
    void onComplete(String ts);

    /**
     * Receives the failure's message in place of a time stamp.
     */
    void onError(String msg);
}
