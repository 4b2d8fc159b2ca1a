package com.torbedor.iReader.core.ebk3;

import java.util.HashMap;

/** How many issues (chapters) of each magazine the app holds, by the magazine's resource id. */
public class MagazineChapterManager {
    private static final MagazineChapterManager sInstance = new MagazineChapterManager();
    private final HashMap<Integer, Integer> mCounts = new HashMap<>();

    public static MagazineChapterManager getInstance() {
        return sInstance;
    }

    /**
     * Returns 0 for a magazine with no count recorded.
     */
    public synchronized int getChapterCount(int resourceId) {
        Integer n = mCounts.get(resourceId);
        return n == null ? 0 : n;
    }
}
