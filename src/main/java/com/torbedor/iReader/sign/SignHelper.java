package com.torbedor.iReader.sign;

import android.app.Activity;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The shelf head's sign-in cards and their pull-down guide. The guide shows the cards once, until
 * the head has been pulled down ("guideHeadRecommend"); without cards there is nothing to guide to.
 */
public class SignHelper {
    private static SignHelper sInstance;
    private ShelfSignCallback mCallback;
    private DigestData mDigest;

    public static synchronized SignHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SignHelper();
        }
        return sInstance;
    }

    public void setCallback(ShelfSignCallback callback) {
        mCallback = callback;
    }

    public void init(Activity activity) {
    }

    public void refresh() {
    }

    public void setDigest(DigestData digest) {
        mDigest = digest;
    }

    public boolean shouldGuide() {
        return mDigest != null && !SPHelper.getInstance().getBoolean("guideHeadRecommend", false);
    }
}
