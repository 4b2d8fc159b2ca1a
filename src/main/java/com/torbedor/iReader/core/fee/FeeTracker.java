package com.torbedor.iReader.core.fee;

/** Where the next purchase was started from (an event id and a place), for the order's report. */
public class FeeTracker {
    private static final FeeTracker sInstance = new FeeTracker();
    private String mEventId;
    private String mSource;

    public static FeeTracker getInstance() {
        return sInstance;
    }

    public synchronized void setSource(String eventId, String source) {
        mEventId = eventId;
        mSource = source;
    }

    public synchronized String getSource() {
        // For example, setSource("e1", "shelf") gives "e1:shelf". With no source the result is
        // null even when an event id is set, and a null event id gives "null:shelf".
        return mSource == null ? null : mEventId + ":" + mSource;
    }
}
