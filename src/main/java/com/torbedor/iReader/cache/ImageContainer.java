package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/** A loaded image and the cache key (its file path) it is kept under. */
public class ImageContainer {
    public Bitmap mBitmap;
    public String mCacheKey;

    /**
     * cacheKey is the file path VolleyLoader caches the bitmap under.
     */
    public ImageContainer(Bitmap bitmap, String cacheKey) {
        mBitmap = bitmap;
        mCacheKey = cacheKey;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
