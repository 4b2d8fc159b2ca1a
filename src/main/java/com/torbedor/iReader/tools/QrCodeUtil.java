/*
 * Renders text as a QR code bitmap through zxing, can stamp a logo in its centre, and saves the
 * result at a cache path, so that a later call with that path decodes the file instead of encoding
 * again.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** QR codes, encoded by zxing. */
public class QrCodeUtil {

    /**
     * The text's QR code, width x height, in color on background, with logo (if any) in its middle.
     * The code is kept at cachePath and read back from there for the same text.
     */
    public static Bitmap createQrCode(String text, int width, int height, int background, int color, Bitmap logo,
                                      String cachePath, ErrorCorrectionLevel level) throws Exception {
        // Any readable image at cachePath is returned as it stands, before the text is used; an
        // unreadable file falls through to a fresh encode.
        if (cachePath != null && FILE.isExist(cachePath)) {
            Bitmap cached = BitmapFactory.decodeFile(cachePath);
            if (cached != null) {
                return cached;
            }
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        // A zero margin lets the modules fill the whole width x height, with no quiet zone added
        // by zxing.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? color : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // A bitmap made from a pixel array can't be drawn on, so the logo goes onto a mutable
            // copy.
            Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The logo takes a fifth of the width and is centred: a 500 x 500 code gives s = 100
            // and the square from 200 to 300 on both axes.
            int s = width / 5;
            new Canvas(mutable).drawBitmap(logo, null, new Rect((width - s) / 2, (height - s) / 2, (width + s) / 2, (height + s) / 2), null);
            bitmap = mutable;
        }
        if (cachePath != null) {
            BitmapUtil.saveBitmap(bitmap, cachePath);
        }
        return bitmap;
    }
}
