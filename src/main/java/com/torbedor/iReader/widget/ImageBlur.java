package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A blurred copy of an image file: shrunk by the radius and drawn back at its size, smoothing its detail. */
public class ImageBlur {
    public static Bitmap blur(Context context, String path, int radius) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        int w = Math.max(1, source.getWidth() / radius);
        int h = Math.max(1, source.getHeight() / radius);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }
}
