package com.torbedor.iReader.online;

/** A reading session of an online book: from its start to the reader's close. */
public class OnlineReadSession {
    private static final OnlineReadSession sInstance = new OnlineReadSession();
    private long mStartedAt;

    public static OnlineReadSession getInstance() {
        return sInstance;
    }

    public synchronized void start() {
        mStartedAt = System.currentTimeMillis();
    }

    /** Ends the session; returns how long it lasted (ms), 0 when none was running. */
    public synchronized long end() {
        // 0 marks no running session, so an end without a start returns 0; a second start restarts
        // the clock.
        long d = mStartedAt == 0 ? 0 : System.currentTimeMillis() - mStartedAt;
        // Reset so that a second end returns 0.
        mStartedAt = 0;
        return d;
    }
}
