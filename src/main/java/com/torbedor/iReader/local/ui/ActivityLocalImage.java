/*
 * Opens the system's content picker as soon as the screen is created. On the picker's reply it
 * copies the chosen image into a fixed file in the skin folder, then points the read config at
 * that file as the user theme's background image. The screen finishes on every reply. It sets
 * RESULT_OK only after the copy and all three config changes succeed, and RESULT_CANCELED when any
 * of them throws.
 */
package com.torbedor.iReader.local.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture of one's own for the reader's background: the system's picker, the picture copied
 * to the app's folder and made the user's theme's background (the reader applies it on return).
 */
public class ActivityLocalImage extends ActivityBase {
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker can reply with a null intent when the user backs out, so the URI is read only
        // from a non-null intent.
        Uri uri = data == null ? null : data.getData();
        if (requestCode == PICK && resultCode == RESULT_OK && uri != null) {
            // Every pick writes to the same file name, so only the latest image is kept.
            File out = new File(PATH.getSkinDir(), "read_bg_user.img");
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                // Copies in chunks of at most 8192 bytes; a read returning 0 or -1 ends the loop.
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                }
                // The theme, path and flag are changed only after the whole copy, so an exception
                // while copying leaves the config untouched.
                ConfigMgr.getInstance().getReadConfig().changeThemeTo("theme_user");
                ConfigMgr.getInstance().getReadConfig().changeBgImgTo(out.getAbsolutePath());
                ConfigMgr.getInstance().getReadConfig().changeUseBgImg(true);
                setResult(RESULT_OK);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        }
        // Finishes whatever the request code or result, so the screen is never left up without the
        // picker.
        finish();
    }
}
