package com.torbedor.iReader.sign;

import android.app.Activity;

/**
 * The shelf head's sign-in cards and their pull-down guide. The cards (the day's digest) come from a
 * plug-in that is not in this build, so there is nothing to guide to and the guide does not show.
 */
public class SignHelper {
    private static SignHelper sInstance;
    private ShelfSignCallback mCallback;

    /**
     * Made once, on first call. It is synchronized so two threads can't each make one.
     */
    public static synchronized SignHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SignHelper();
        }
        return sInstance;
    }

    public void setCallback(ShelfSignCallback callback) {
        mCallback = callback;
    }

    /**
     * init and refresh do nothing, since there are no cards to load.
     */
    public void init(Activity activity) {
    }

    public void refresh() {
    }

    /** The guide shows while there are cards and the head was never pulled down ("guideHeadRecommend"); no cards here. */
    public boolean shouldGuide() {
        return false;
    }
}
