/*
 * Sends books over WiFi from the file folder to a local receiver that is found by scanning a QR
 * code, then checks the upload list. Setup records the current version so the main screen opens
 * straight away, and it releases the send manager so no upload list carries over from another
 * test. It also renders the receiver's URL as a QR PNG and points `CameraFrame` at that file
 * through a system property. Four files are written to the `books` folder on external storage. The
 * first test sends two books, declines a resend and clears the list; the second stops the receiver
 * before sending.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.CaptureLauncher;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import camera.CameraFrame;
import server.StandInServer;
import server.WifiReceiver;
import support.Screens;
import wifisend.WifiSendManager;

/** The store's scan reads a WiFi receiver's QR code; the file folder sends books to it; the upload list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WifiSendTest {
    /**
     * A new receiver with its own temp folder for each test, stopped in `tearDown`.
     */
    private WifiReceiver receiver;
    private ActivityBookShelf shelf;

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        Device.init();
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        // A fresh start of the app: no upload list left from another test of this class.
        WifiSendManager.getInstance().release();
        receiver = new WifiReceiver(Files.createTempDirectory("receiver").toFile());
        // The receiver shows its address as a QR code; the camera sees it.
        BitMatrix qr = new QRCodeWriter().encode(receiver.getUrl(), BarcodeFormat.QR_CODE, 300, 300);
        // The frame is 300×300 like the encoded matrix, so `qr.get(x, y)` stays in range; set
        // modules become black pixels and the rest become white.
        Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                frame.setPixel(x, y, qr.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File framePath = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(framePath)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera code reads its frame from the path held in this property.
        System.setProperty(CameraFrame.FRAME_PROPERTY, framePath.getPath());
        File books = new File(Environment.getExternalStorageDirectory(), "books");
        books.mkdirs();
        // The sizes 20000 and 3000 are the byte counts the first test waits for on the receiver
        // side.
        write(new File(books, "a.txt"), 20000);
        write(new File(books, "b.epub"), 3000);
        write(new File(books, "c.txt"), 100);
        // Writes a picture that the folder must hide, because the folder lists only the types the
        // receiver accepts.
        write(new File(books, "cover.jpg"), 100);
        shelf = Screens.openMainScreen();
    }

    @After
    public void tearDown() {
        receiver.exit();
    }

    /**
     * Fills the file with a repeating a–z pattern, for example byte 27 is 'b' since 27 % 26 = 1,
     * so a truncated or shifted copy does not compare equal.
     */
    private static void write(File f, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        Files.write(f.toPath(), data);
    }

    /**
     * Waits for a view showing `text`, clicks the nearest clickable ancestor, then runs the main
     * looper so the click's effects take place.
     */
    private void click(String text) throws Exception {
        Screens.waitFor(() -> Screens.findText(shelf.getWindow().getDecorView(), text) != null);
        View row = Screens.findText(shelf.getWindow().getDecorView(), text);
        // Climbs the parents until the view is clickable, is a direct child of a RecyclerView (a
        // list row), or its parent is no longer a View (the window root).
        while (!(row.getParent() instanceof RecyclerView) && row.getParent() instanceof View && !row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocalBookFragment scanAndOpenFolder() throws Exception {
        // Scanning reads the QR frame and opens the receiver's file folder as the top cover
        // fragment.
        CaptureLauncher.launch(shelf);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBookFragment folder = (LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment();
        click("books");
        // The receiver's types only: no picture.
        Screens.waitFor(() -> Screens.findText(folder.getView(), "a.txt") != null);
        assertNull(Screens.findText(folder.getView(), "cover.jpg"));
        return folder;
    }

    @Test
    public void sendsChosenBooksAndTheUploadListShowsThemAndClears() throws Exception {
        LocalBookFragment folder = scanAndOpenFolder();
        click("a.txt");
        click("b.epub");
        Screens.screenshot(shelf, "WifiFolder");
        // The send button's label carries the number of chosen files, so it reads 2 after the two
        // clicks above.
        click("发送(2)");
        File got = new File(receiver.getFolder(), "a.txt");
        // The transfer runs asynchronously, so the test polls until both files on the receiver
        // have reached their full lengths.
        Screens.waitFor(() -> new File(receiver.getFolder(), "b.epub").length() == 3000 && got.length() == 20000);
        // The received copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "books/a.txt").toPath()),
                Files.readAllBytes(got.toPath()));
        Screens.waitFor(() -> Screens.findText(folder.getView(), "已发送 2/2，失败 0") != null);
        // Files sent already are put to the user first; declined, they aren't sent again.
        click("发送(2)");
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(Screens.findText(again.getWindow().getDecorView(), "以下文件已经发送过，是否再次发送？\na.txt\nb.epub"));
        // Declines the resend; the upload list must still hold only the two earlier entries.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, WifiSendManager.getInstance().getUploadList().size());

        click("上传列表");
        WifiSendlistFragment list = (WifiSendlistFragment) shelf.getCoverFragmentManager().getTopFragment();
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.wifi_send_recycle);
        // Waits until both rows are laid out and the second row shows success before checking the
        // first row.
        Screens.waitFor(() -> rows.getChildCount() == 2 && Screens.findText(rows.getChildAt(1), "传输成功") != null);
        assertNotNull(Screens.findText(rows.getChildAt(0), "传输成功"));
        Screens.screenshot(shelf, "WifiSendList");

        // Clearing, confirmed, empties the list.
        shelf.findViewById(R.id.menu_wifisend_id).performClick();
        // The clear menu item opens a confirmation dialog; its positive button empties the list.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list hides the RecyclerView and shows the empty-state text instead.
        assertEquals(View.GONE, rows.getVisibility());
        assertNotNull(Screens.findText(list.getView(), "暂无上传内容"));
    }

    @Test
    public void anUploadFailsWhenTheReceiverExits() throws Exception {
        LocalBookFragment folder = scanAndOpenFolder();
        // Stops the receiver before a file is chosen, so the upload below cannot complete.
        receiver.exit();
        click("c.txt");
        click("发送(1)");
        // (the shelf's daily gift may show its own dialog meanwhile)
        Screens.waitFor(() -> shownDialogWith("接收端已退出，未完成的文件传输失败") != null);
        // Dismisses the dialog that was found by its text, not the latest dialog, because another
        // dialog may open on top of it.
        shownDialogWith("接收端已退出，未完成的文件传输失败").dismiss();
        assertNotNull(Screens.findText(folder.getView(), "已发送 1/1，失败 1"));

        click("上传列表");
        WifiSendlistFragment list = (WifiSendlistFragment) shelf.getCoverFragmentManager().getTopFragment();
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.wifi_send_recycle);
        Screens.waitFor(() -> rows.getChildCount() == 1 && Screens.findText(rows.getChildAt(0), "传输失败") != null);
        // Nothing reached the receiver's folder.
        assertEquals(0, receiver.getFolder().list().length);
    }

    /**
     * Returns the first showing dialog whose window contains `text`, or null when there is none;
     * every shown dialog is scanned because the latest one may belong to something else.
     */
    private static android.app.Dialog shownDialogWith(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Screens.findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }
}
