package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.StandInServer;
import support.Reader;
import support.Screens;

/**
 * J19: the chapters of an online book that aren't on the device come from the server as the reader reaches
 * them, with a progress dialog that cancels the download; a chapter for sale opens its order page, and buying
 * it is answered unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineChapterTest {
    static final int BOOK_ID = 8101;
    static final String BOOK_NAME = "长河夜话";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /** The server's book on the shelf with its first chapters, as the cloud shelf leaves a book it downloaded. */
    static BookItem onlineBookOnShelf(int chapters) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            text.append(new String(Files.readAllBytes(new File("stubs/server/data/reader/" + BOOK_ID + "/" + c + ".txt").toPath()),
                    StandardCharsets.UTF_8));
        }
        File file = new File(PATH.getBookDir(), BOOK_NAME + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        BookItem item = Reader.onShelf(file, BOOK_NAME, 1);
        item.mBookID = BOOK_ID;
        item.mChapterCount = chapters;
        DBAdapter.getInstance().updateBook(item);
        return item;
    }

    /** Turns pages as a tap on the page's right side does, until the engine asks for the chapter after its last one. */
    static void readToEnd(BookBrowserFragment fragment) throws Exception {
        LayoutCore core = fragment.layoutCore;
        for (int i = 0; i < 200 && core.onNextPage(0, 0); i++) {
            Reader.idle(50);
        }
    }

    static int chapter(BookBrowserFragment fragment) {
        return fragment.layoutCore.getChapIndexCur();
    }

    @Test
    public void nextChapterDownloadsWithItsProgress() throws Exception {
        onlineBookOnShelf(2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf(BOOK_NAME);
        BookBrowserFragment fragment = Reader.fragment(reader);
        readToEnd(fragment);
        assertEquals(1, chapter(fragment));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        screenshot(reader, progress, "j19-download-progress");

        Screens.waitFor(() -> chapter(fragment) == 2);
        assertFalse(progress.isShowing());
        assertTrue(fragment.layoutCore.getPageContent().contains("河里的人"));
        assertTrue(new File(PATH.getChapPathName(BOOK_ID, 2)).isFile());
    }

    @Test
    public void cancelledDownloadStopsIt() throws Exception {
        onlineBookOnShelf(2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf(BOOK_NAME);
        BookBrowserFragment fragment = Reader.fragment(reader);
        readToEnd(fragment);
        ShadowDialog.getLatestDialog().cancel();
        Thread.sleep(500);
        Reader.idle(500);
        assertEquals(1, chapter(fragment));
        assertFalse(new File(PATH.getChapPathName(BOOK_ID, 2)).exists());
    }

    @Test
    public void chapterForSaleOpensItsOrderPageAndStaysUnpaid() throws Exception {
        onlineBookOnShelf(3);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf(BOOK_NAME);
        BookBrowserFragment fragment = Reader.fragment(reader);
        readToEnd(fragment);
        ActivityFee fee = Screens.follow(reader, ActivityFee.class);
        String orderPage = shadowOf((android.webkit.WebView) fee.findViewById(R.id.fee_web)).getLastLoadedUrl();
        assertTrue(orderPage, orderPage.contains("ca=Order.Pack") && orderPage.contains("cid=4"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chapter_accept_fail), ShadowToast.getTextOfLatestToast());
        screenshot(fee, null, "j19-fee-page");

        // the page's button: its form posted as the web view posts it
        String answer = post(server.getBaseUrl() + "/zytc/public/index.php?ca=Order.Buy", "bid=" + BOOK_ID + "&cid=4&usr="
                + com.torbedor.iReader.account.Account.getInstance().getUserName());
        assertTrue(answer, answer.contains("data-status=\"unpaid\""));
        fee.finish();
        Reader.idle(300);
        assertEquals(2, chapter(fragment));
        assertFalse(new File(PATH.getChapPathName(BOOK_ID, 3)).exists());
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The activity with its dialog (if any) over it, into the start folder. */
    static void screenshot(Activity activity, Dialog dialog, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            assertNotNull(d);
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        new File("target/start").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
