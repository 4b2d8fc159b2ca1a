/*
 * Makes blurred bitmaps in one of two ways. The first blurs an image file by shrinking it and
 * scaling it back up with filtering. The second blurs a bitmap by shrinking it to the given size
 * and averaging each pixel's square neighbourhood. Both return null when there is no source image.
 */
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
        // For example, a 1080x1920 image with radius 8 shrinks to 135x240 and is scaled back to
        // 1080x1920; Math.max keeps each side at least 1 pixel.
        int w = Math.max(1, source.getWidth() / radius);
        int h = Math.max(1, source.getHeight() / radius);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    /** The image shrunk to width x height and box-blurred by radius (a card's background, drawn scaled up). */
    public static Bitmap blur(Bitmap source, int width, int height, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        // in holds the shrunk image's ARGB pixels row by row (index y * width + x); out receives
        // the averages.
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        small.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n is smaller there: with radius 2, a
                // corner pixel averages 3x3 = 9 pixels instead of 5x5 = 25.
                for (int yy = Math.max(0, y - radius); yy <= Math.min(height - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++) {
                        int c = in[yy * width + xx];
                        // The unsigned shift keeps alpha in 0..255; a signed shift would carry the
                        // sign bit of alpha values of 128 and above.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                // Each channel is the truncated integer mean of its window.
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }
}
