/*
 * Runs the reader under Robolectric with native graphics on a 360x640 dp xhdpi screen. The test
 * puts a book on the shelf, opens it, and long-presses a paragraph to select it. From the
 * selection's menu it opens the share card, then checks the card's text, decodes its QR code with
 * ZXing and waits for the cover. It saves a screenshot of the card to target/screens. It then goes
 * through the share platform dialog twice: first the image save, then share_weixin, whose
 * not-installed toast it asserts.
 */
package com.torbedor.iReader.Platform.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookView;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** A sentence selected in the reader, shared from its menu as a card: saved as an image, then sent to WeChat, which isn't installed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderShareTest {

    @Test
    public void selectionSharedAsCardIsSavedAndSentToWeixin() throws Exception {
        StandInServer.startShared();
        Reader.onShelf(Reader.novel("春晓"), "春晓", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("春晓");

        UIShareCard card = openCard(reader);
        View root = card.getWindow().getDecorView();
        // waitFor polls until the card has laid out the selected paragraph's text.
        Screens.waitFor(() -> Screens.findText(root, "这是第1章的第1段，用来排出好几页的文字。") != null);
        assertNotNull(Screens.findText(root, "春晓"));
        ImageView qr = (ImageView) card.getPageViews().get(0).findViewById(R.id.id_iv_qr_code);
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The pixels are copied as ARGB ints. RGBLuminanceSource turns them to grey and
        // HybridBinarizer thresholds them. decode throws if it finds no code, which fails the
        // test.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertTrue(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText().startsWith(URL.URL_SHARE_BASE));
        ImageView cover = (ImageView) card.getPageViews().get(0).findViewById(R.id.id_book);
        // The cover loads asynchronously, so the test waits for it before the screenshot is taken.
        Screens.waitFor(() -> cover.getDrawable() != null);
        // The screenshot uses the card's laid-out size. PNG is lossless, so the quality argument
        // of 100 has no effect.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the test's working directory, and mkdirs creates it
        // when it is missing.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/reader-share-card.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Saving: the card's image lands in the phone's pictures.
        platform(reader, R.string.share_save_image);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "iReader").listFiles();
        // Exactly one file must land in the iReader folder under the public pictures directory.
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image is the screen's width in pixels: 360 dp at xhdpi (2x) gives 720.
        assertEquals(reader.getResources().getDisplayMetrics().widthPixels, image.getWidth());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getPath()));

        // WeChat, through its SDK: the app isn't on the phone, and the user is told so.
        openCard(reader);
        platform(reader, R.string.share_weixin);
        assertEquals(reader.getString(R.string.share_weixin_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /** A long press on the page's second paragraph (its sentence selected), then the share of the selection's menu: the card. */
    private static UIShareCard openCard(Activity_BookBrowser_TXT reader) throws Exception {
        View page = bookView(reader.getWindow().getDecorView());
        float x = page.getWidth() / 2f;
        float y = page.getHeight() * 0.37f;
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t and the same point. The 800 ms of idle time between them
        // makes the touch a long press, with no movement.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Reader.idle(800);
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y, 0));
        Reader.idle(300);
        View share = reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_share);
        assertNotNull("the selection's menu", share);
        share.performClick();
        // Waits until the latest dialog is a UIShareCard and is showing.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UIShareCard && ShadowDialog.getLatestDialog().isShowing());
        return (UIShareCard) ShadowDialog.getLatestDialog();
    }

    /** The card's share button, then that platform of the choice. */
    private static void platform(Activity_BookBrowser_TXT reader, int name) {
        // The card must be the latest dialog when this is called. After the tv_share click, the
        // latest dialog becomes the platform choice.
        Dialog card = ShadowDialog.getLatestDialog();
        card.getWindow().getDecorView().findViewById(R.id.tv_share).performClick();
        // Runs the work posted to the main looper, so the next dialog is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog platforms = ShadowDialog.getLatestDialog();
        assertTrue(platforms instanceof UIShare);
        Screens.findText(platforms.getWindow().getDecorView(), reader.getString(name)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a platform closes the card.
        assertTrue(!card.isShowing());
    }

    /**
     * Depth-first search that returns the first BookView found, or null when the tree has none.
     */
    private static View bookView(View v) {
        if (v instanceof BookView) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = bookView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
