/*
 * Drives the note-sharing path end to end under Robolectric with native graphics. A note is handed
 * to Share.onShare, and the test waits for the UIShareCard dialog and its cover image. It then
 * draws the dialog's window into a PNG under target/screens and checks the card's texts. The
 * card's QR image is read back with the ZXing reader to confirm it encodes the book's share URL.
 * Finally the test taps share and the system-share entry and inspects the chooser intent
 * Robolectric recorded.
 */
package com.torbedor.iReader.Platform.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BitmapUtil;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;
import support.Screens;

/** A private note shared as a card once the server lets it, drawn with the QR code of its book's share page, then sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UIShareCardTest {

    @Test
    public void noteCardIsDrawnWithItsQrCodeAndShared() throws Exception {
        // The shared server must be up before onShare, because the note's idea only shows once the
        // server's check passes.
        StandInServer.startShared();
        Activity activity = Screens.openMainScreen();
        // The reading position and note type come from ShareUtil; the last argument is left empty.
        MessageReqNote note = new MessageReqNote("的想法", "春眠不觉晓，处处闻啼鸟。", "一读就醒了", ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        note.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        // These book fields are read back below: the name is looked for on the card, and the id
        // must appear in the QR URL's path.
        note.mBookName = "唐诗三百首";
        note.mAuthor = "孟浩然";
        note.mBookId = "10086";
        // A private note: its idea shows once the server's check passes.
        note.mNoteType = 2;
        // The book's cover as the shelf keeps it.
        note.mIconPath = PATH.getCoverDir() + note.mBookName + ".jpg";
        // A solid 60×80 bitmap saved at the path the note names gives the card a cover file to
        // load, which the wait on coverView depends on.
        Bitmap cover = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xff3a7bd5);
        BitmapUtil.saveBitmap(cover, note.mIconPath);
        Share.getInstance().onShare(activity, ShareEnum.NOTE, note, new ShareStatus());
        // The card appears only after the server's answer, so waitFor polls until the newest
        // dialog is a showing UIShareCard.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UIShareCard && ShadowDialog.getLatestDialog().isShowing());
        Dialog card = ShadowDialog.getLatestDialog();
        // Only the first page view is inspected; both the cover and QR image views are looked up
        // inside it.
        ImageView coverView = (ImageView) ((UIShareCard) card).getPageViews().get(0).findViewById(R.id.id_book);
        // The cover loads after the dialog shows, so the screenshot waits for it.
        Screens.waitFor(() -> coverView.getDrawable() != null);
        View root = card.getWindow().getDecorView();
        // The decor view is laid out by now, so its width and height size the capture, and draw
        // renders the whole dialog into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // mkdirs returns false when the folder already exists, which is harmless; the PNG is
        // replaced on each run.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/share-card.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(Screens.findText(root, "春眠不觉晓，处处闻啼鸟。"));
        assertNotNull(Screens.findText(root, "唐诗三百首"));
        assertNotNull(Screens.findText(root, "一读就醒了"));

        // The QR code on the shown card reads as the book's share page.
        ImageView qr = (ImageView) ((UIShareCard) card).getPageViews().get(0).findViewById(R.id.id_iv_qr_code);
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns luminance into black and white; decode throws if it finds no code,
        // which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // Only the prefix up to shareUsr= is fixed, so the user value after it is not compared;
        // the decoded text doubles as the failure message.
        assertTrue(text, text.startsWith(URL.URL_SHARE_BASE + "/share/10086?shareUsr="));

        // Share, then the platform: the card's image goes to the system's share sheet.
        root.findViewById(R.id.tv_share).performClick();
        // Idling runs the work the click posted, so the platform dialog is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog platforms = ShadowDialog.getLatestDialog();
        assertTrue(platforms instanceof UIShare);
        Screens.findText(platforms.getWindow().getDecorView(), activity.getString(R.string.share_to_system)).performClick();
        // Robolectric records the started intent instead of launching it, and
        // getNextStartedActivity hands it back.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, which carries the quoted text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("春眠不觉晓"));
        // Sending also dismisses the card.
        assertTrue(!card.isShowing());
    }
}
