/*
 * Tests an online book whose later chapters are not yet on the device. onlineBookOnShelf() writes
 * the server's first chapters into one local file, stores the book's id and chapter count, and
 * taps the shelf tab so the shelf learns of the new chapters. readToEnd() turns pages until the
 * engine asks for the next chapter, and stops as the progress dialog shows. The tests then let the
 * download finish, cancel it, or follow a chapter for sale to its order page and post the buy
 * form. get(), post() and screenshot() are plain helpers around these steps.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * The chapters of an online book that aren't on the device come from the server as the reader reaches
 * them, with a progress dialog that cancels the download; a chapter for sale opens its order page, and buying
 * it is answered unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineChapterTest {
    static final int BOOK_ID = 8101;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /** The server's book on the shelf with its first chapters, as the cloud shelf leaves a book it downloaded. */
    static BookItem onlineBookOnShelf(String name, int chapters) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            // Chapter files are numbered from 1. Their texts are joined in order into a single
            // book file.
            text.append(new String(Files.readAllBytes(new File("stubs/server/data/reader/" + BOOK_ID + "/" + c + ".txt").toPath()),
                    StandardCharsets.UTF_8));
        }
        File file = new File(PATH.getBookDir(), name + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        BookItem item = Reader.onShelf(file, name, 1);
        item.mBookID = BOOK_ID;
        item.mChapterCount = chapters;
        DBAdapter.getInstance().updateBook(item);
        // the shelf's tab tapped again: the shelf asks the server for its books' new chapters
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        ActivityBookShelf shelf = Screens.openMainScreen();
        Reader.idle(600);
        shelf.getTabView(ActivityBookShelf.TAB_SHELF).performClick();
        // The server's book has five chapters in this wait, so with 2 on the device the shelf must
        // report 3 new ones.
        Screens.waitFor(() -> DBAdapter.getInstance().queryBook(file.getAbsolutePath()).mNewChapCount == 5 - chapters);
        return item;
    }

    /** Turns pages as a tap on the page's right side does, until the engine asks for the chapter after its last one. */
    static void readToEnd(BookBrowserFragment fragment) throws Exception {
        LayoutCore core = fragment.layoutCore;
        // Turns up to 200 pages while the engine still has one to show, idling 50 ms after each
        // turn.
        for (int i = 0; i < 200 && core.onNextPage(0, 0); i++) {
            Reader.idle(50);
        }
        // the reader takes the engine's request (one task at a time: the download's answer waits behind)
        for (int i = 0; i < 50 && !APP.isProgressDialogShowing(); i++) {
            // Runs at most 50 tasks, stopping as soon as the progress dialog appears.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static int chapter(BookBrowserFragment fragment) {
        // The engine's current chapter index counts from zero, so the second chapter is 1.
        return fragment.layoutCore.getChapIndexCur();
    }

    @Test
    public void nextChapterDownloadsWithItsProgress() throws Exception {
        onlineBookOnShelf("长河夜话", 2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长河夜话");
        BookBrowserFragment fragment = Reader.fragment(reader);
        readToEnd(fragment);
        // Both local chapters have been read, and the dialog is up while the next one downloads.
        assertEquals(1, chapter(fragment));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(APP.isProgressDialogShowing() && progress.isShowing());
        screenshot(reader, progress, "download-progress");

        // The download moves the reader to index 2, closes the dialog and leaves the chapter file
        // on disk.
        Screens.waitFor(() -> chapter(fragment) == 2);
        assertFalse(progress.isShowing());
        assertTrue(fragment.layoutCore.getPageContent().contains("河里的人"));
        assertTrue(new File(PATH.getChapPathName(BOOK_ID, 2)).isFile());
    }

    @Test
    public void cancelledDownloadStopsIt() throws Exception {
        onlineBookOnShelf("长河夜话(取消)", 2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长河夜话(取消)");
        BookBrowserFragment fragment = Reader.fragment(reader);
        readToEnd(fragment);
        // Cancelling the dialog should stop the download. The sleep and idle then give any late
        // answer time to arrive before the checks.
        ShadowDialog.getLatestDialog().cancel();
        Thread.sleep(500);
        Reader.idle(500);
        assertEquals(1, chapter(fragment));
        assertFalse(new File(PATH.getChapPathName(BOOK_ID, 2)).exists());
    }

    @Test
    public void chapterForSaleOpensItsOrderPageAndStaysUnpaid() throws Exception {
        onlineBookOnShelf("长河夜话(购买)", 3);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长河夜话(购买)");
        BookBrowserFragment fragment = Reader.fragment(reader);
        readToEnd(fragment);
        Intent order = null;
        // Polls up to 500 times, about 35 s at most, for the fee activity. Any other started
        // activity is taken and dropped.
        for (int i = 0; i < 500 && order == null; i++) {
            Reader.idle(50);
            Thread.sleep(20);
            Intent next = shadowOf(reader).getNextStartedActivity();
            order = next != null && ActivityFee.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        }
        assertNotNull(order);
        ActivityFee fee = Robolectric.buildActivity(ActivityFee.class, order).setup().get();
        String orderPage = shadowOf((android.webkit.WebView) fee.findViewById(R.id.fee_web)).getLastLoadedUrl();
        // The order page's URL names the packed order for chapter 4, the first that isn't on the
        // device.
        assertTrue(orderPage, orderPage.contains("ca=Order.Pack") && orderPage.contains("cid=4"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chapter_accept_fail), ShadowToast.getTextOfLatestToast());
        screenshot(fee, null, "fee-page");
        // the page that the web view shows (the test's web view draws no page): the chapter, its price, the buy button
        String page = get(orderPage);
        // Fetches the order page over HTTP itself and checks it for the chapter, its price and the
        // buy action.
        assertTrue(page, page.contains("第4章") && page.contains("0.12元") && page.contains("ca=Order.Buy"));

        // the page's button: its form posted as the web view posts it
        String answer = post(server.getBaseUrl() + "/zytc/public/index.php?ca=Order.Buy", "bid=" + BOOK_ID + "&cid=4&usr="
                + com.torbedor.iReader.account.Account.getInstance().getUserName());
        assertTrue(answer, answer.contains("data-status=\"unpaid\""));
        fee.finish();
        Reader.idle(300);
        // Leaving the fee page without paying keeps the reader at index 2 and writes no chapter
        // file.
        assertEquals(2, chapter(fragment));
        assertFalse(new File(PATH.getChapPathName(BOOK_ID, 3)).exists());
    }

    static String get(String url) throws Exception {
        // Reads the whole body as UTF-8. A failing status throws from openStream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Setting output makes the connection a POST, and the form is sent as the body.
        // getInputStream throws on an error status.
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
            // A dialog not yet laid out has width 0, so it is measured at 9/10 of the activity's
            // width and at most its height. On a 720 px wide screen that is 648 px.
            if (d.getWidth() == 0) {
                d.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            }
            // Centres the dialog over the activity; for a 648 px dialog on 720 px the shift is
            // (720 - 648) / 2 = 36 px.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // Writes to target/start in the working directory, not to the book-list folder that the
        // other screenshot helper uses.
        new File("target/start").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
