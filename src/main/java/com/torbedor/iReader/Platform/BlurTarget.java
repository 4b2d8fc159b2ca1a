package com.torbedor.iReader.Platform;

import android.graphics.Bitmap;

/** What shows a blurred copy of a cover behind a share card. */
public interface BlurTarget {
    void setBlurBitmap(Bitmap bitmap);
}
