package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.vellelor.iReader.shiguang.R;

import camera.CameraFrame;

/**
 * The scan entry and the prompts for the plug-ins that a book needs. A scanned WiFi receiver's
 * address (the QR code that the receiver shows) opens the file folder in WiFi mode, to send books
 * to it.
 */
public class CaptureLauncher {

    public static void launch(Activity activity) {
        String text = decode(CameraFrame.capture());
        // Only an http or https address is taken; no code, or any other text, ends in a toast.
        if (text == null || !(text.startsWith("http://") || text.startsWith("https://"))) {
            APP.showToast(R.string.capture_not_recognized);
            return;
        }
        // The activity must be an ActivityBase; the cast below throws otherwise.
        Bundle args = new Bundle();
        args.putBoolean(LocalBookFragment.IS_FROM_WIFISENDBOOK, true);
        args.putString(LocalBookFragment.WIFI_SERVER_URL, text);
        ((ActivityBase) activity).getCoverFragmentManager().startFragment(LocalBookFragment.newInstance(args));
    }

    /** The QR code's text in the frame, or null when it holds none. */
    static String decode(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        // One int per pixel: a 1280 x 720 frame takes 921,600 ints, about 3.7 MB.
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        // zxing's not-found, checksum and format errors all mean no usable code, so each gives
        // null.
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))));
            return result.getText();
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            return null;
        }
    }

    public static void promptPdfPlugin() {
        APP.showToast(R.string.bookshelf_need_pdf_plugin);
    }

    public static void promptOfficePlugin() {
        APP.showToast(R.string.bookshelf_need_office_plugin);
    }
}
