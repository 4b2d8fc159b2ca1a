package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import epub.task.ChapterTokenProvider;
import server.StandInServer;
import support.Reader;
import support.Screens;

/**
 * A serialized epub (type 24): its chapters come from the server one at a time, each opened with the key
 * that the server's licence service gives; a chapter on the device whose key is refused asks to buy it (the fee page
 * in SerializedFeePageTest). The key's task (an EpubTask) is executed and ends in onFinish, or in fail when refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SerializedBookTest {
    /**
     * The serialized book's id, used in its catalogue URL, chapter paths, key names and order URLs
     * (bid=8201).
     */
    static final int BOOK_ID = 8201;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // the keys that a test before kept (its reader wasn't closed)
        ChapterTokenProvider.reset();
    }

    /** The book on the shelf as a download leaves it: its file is the catalogue that the server gives. */
    static void onShelf(String name) throws Exception {
        String catalog = OnlineChapterTest.get(URL.appendURLParam(URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Chapter.Catalog&bid=" + BOOK_ID));
        File file = new File(PATH.getBookDir(), name + ".zyepub");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(catalog.getBytes(StandardCharsets.UTF_8));
        }
        BookItem item = Reader.onShelf(file, name, 24);
        // The id is set after onShelf and written back, as chapter files and keys are found by
        // BOOK_ID.
        item.mBookID = BOOK_ID;
        DBAdapter.getInstance().updateBook(item);
    }

    /** Whether a chapter-pack task (EpubTask) logged the line. */
    static boolean logged(String text) {
        // Matching is by substring over every line logged under this tag in the test so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SERIALIZEDEPUB")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static String page(BookBrowserFragment fragment) {
        return fragment.layoutCore.getPageContent();
    }

    @Test
    public void chaptersComeFromTheServerWithTheirKeys() throws Exception {
        onShelf("星河来信");
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("星河来信");
        BookBrowserFragment fragment = Reader.fragment(reader);
        Screens.waitFor(() -> page(fragment).contains("灯塔站"));
        // the percent read counts the catalogue's four chapters
        assertTrue(fragment.layoutCore.getPositionPercent() <= 0.25f);
        // the reader records the chapters that the book holds, for the shelf's update check
        assertEquals(4, DBAdapter.getInstance().queryBook(fragment.book.getBookItem().mFile).mChapterCount);
        assertTrue(new File(PATH.getSerializedEpubChapPathName(BOOK_ID, 1)).isFile());
        // A key was stored for chapter 1 once its task succeeded.
        assertNotNull(ChapterTokenProvider.loadToken(BOOK_ID, 1, new StringBuilder()));
        assertEquals("第一章 来信", fragment.layoutCore.getChapterNameCur());
        assertTrue(logged("execute task ChapterTokenProvider@") && logged("taskKey=token_" + BOOK_ID + "_1"));
        assertTrue(logged("success ,taskKey=token_" + BOOK_ID + "_1"));

        // Reading past the last page of chapter 1 fetches chapter 2 and its key; chapter indices
        // count from 0.
        OnlineChapterTest.readToEnd(fragment);
        Screens.waitFor(() -> page(fragment).contains("手绘的星图"));
        assertEquals(1, OnlineChapterTest.chapter(fragment));
        assertNotNull(ChapterTokenProvider.loadToken(BOOK_ID, 2, new StringBuilder()));

        // closed there, the book reopens at the second chapter, a quarter to a half read
        reader.onBackPressed();
        Reader.idle(500);
        BookBrowserFragment again = Reader.fragment(Reader.openFromShelf("星河来信"));
        Screens.waitFor(() -> !page(again).isEmpty());
        assertEquals(1, OnlineChapterTest.chapter(again));
        float read = DBAdapter.getInstance().queryBook(again.book.getBookItem().mFile).mReadPercent;
        // Above 0.25 and at most 0.5: the second of four chapters.
        assertTrue(read > 0.25f && read <= 0.5f);
    }

    @Test
    public void refusedKeyAsksToBuyTheChapter() throws Exception {
        onShelf("星河来信(密钥)");
        // the chapter for sale is on the device (left from another account), but this user hasn't bought it
        File kept = new File(PATH.getSerializedEpubChapPathName(BOOK_ID, 2));
        // Chapter 3 is written straight to the device, so only its key is asked for, and the
        // server refuses it.
        try (FileOutputStream out = new FileOutputStream(PATH.getSerializedEpubChapPathName(BOOK_ID, 3))) {
            out.write("<html><body><h1>第三章 回信</h1><p>第二封信来的时候</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        BookBrowserFragment fragment = Reader.fragment(Reader.openFromShelf("星河来信(密钥)"));
        Screens.waitFor(() -> page(fragment).contains("灯塔站"));
        OnlineChapterTest.readToEnd(fragment);
        Screens.waitFor(kept::isFile);
        Screens.waitFor(() -> page(fragment).contains("手绘的星图"));
        OnlineChapterTest.readToEnd(fragment);

        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "本章为付费章节") != null);
        // Still at index 1: the refused chapter 3 isn't opened.
        assertEquals(1, OnlineChapterTest.chapter(fragment));
        assertTrue(ChapterTokenProvider.loadToken(BOOK_ID, 3, new StringBuilder()) == null);
        assertTrue(logged("fail ,taskKey=token_" + BOOK_ID + "_3"));
    }

    @Test
    public void leavingWhileAKeyIsFetchedCancelsItsTask() throws Exception {
        onShelf("星河来信(离开)");
        // Chapter 2 is on the device, so leaving chapter 1 waits only on its key.
        try (FileOutputStream out = new FileOutputStream(PATH.getSerializedEpubChapPathName(BOOK_ID, 2))) {
            out.write("<html><body><h1>第二章 星图</h1><p>手绘的星图</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("星河来信(离开)");
        BookBrowserFragment fragment = Reader.fragment(reader);
        Screens.waitFor(() -> page(fragment).contains("灯塔站"));
        // the user leaves while chapter 2's key is asked for ("正在打开…"), before its answer comes
        OnlineChapterTest.readToEnd(fragment);
        // The "正在打开…" dialog is cancelled first so the back key reaches the activity.
        ShadowDialog.getLatestDialog().cancel();
        Reader.key(reader, KeyEvent.KEYCODE_BACK);
        assertTrue(reader.isFinishing() && logged("cancel task") && logged("taskKey=token_" + BOOK_ID + "_2"));
        // A second of idle time lets a task that was not cancelled finish; its success must never
        // be logged.
        Reader.idle(1000);
        assertFalse(logged("success ,taskKey=token_" + BOOK_ID + "_2"));
    }
}
