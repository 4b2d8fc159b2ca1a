package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Bitmap helpers: validity, decoding without running out of memory, capturing a view and saving. */
public class BitmapUtil {

    /** True when there is no bitmap to draw: none, or recycled. */
    public static boolean isInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    public static boolean isEmpty(Bitmap bitmap) {
        return isInvalid(bitmap);
    }

    /** The decoded stream, or null when it holds no image or memory runs out. */
    public static Bitmap decodeStream(InputStream stream, BitmapFactory.Options opts) {
        try {
            return BitmapFactory.decodeStream(stream, null, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The view as it draws now, at its laid-out size; null when it has no size. */
    public static Bitmap captureView(View view) {
        // A view not yet laid out has zero size, and createBitmap throws on a zero size.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        try {
            // ARGB_8888 takes 4 bytes a pixel, so 1080x1920 needs about 8.3 MB.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Writes the bitmap to path as a JPEG (a PNG for a .png path); false when it could not. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (isInvalid(bitmap) || path == null) {
            return false;
        }
        File file = new File(path);
        // If mkdirs fails, opening the stream throws and the method returns false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Only the path's extension picks PNG. Quality 90 matters only for JPEG, since PNG
            // ignores it.
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            FILE.close(out);
        }
    }
}
