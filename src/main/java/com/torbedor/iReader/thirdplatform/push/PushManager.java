package com.torbedor.iReader.thirdplatform.push;

import java.util.HashMap;
import java.util.Map;

/** The unread message counts by message group, as the message pages last saw them. */
public class PushManager {

    private static PushManager sInstance;
    private final Map<String, Integer> mCounts = new HashMap<>();

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /**
     * The latest count replaces the old one for that group.
     */
    public synchronized void updateCount(int count, String group) {
        mCounts.put(group, count);
    }

    public synchronized int getCount(String group) {
        Integer c = mCounts.get(group);
        // A group that was never updated counts as zero.
        return c == null ? 0 : c;
    }
}
