package com.torbedor.iReader.core.ebk3;

/** Set when an online book opened from the store is to go on the shelf without asking; used once. */
public class ShelfAutoAddFlag {
    private static final ShelfAutoAddFlag sInstance = new ShelfAutoAddFlag();
    /**
     * isSet does not clear the flag; it stays set until set(false).
     */
    private boolean mSet;

    public static ShelfAutoAddFlag getInstance() {
        return sInstance;
    }

    public boolean isSet() {
        return mSet;
    }

    public void set(boolean set) {
        mSet = set;
    }
}
