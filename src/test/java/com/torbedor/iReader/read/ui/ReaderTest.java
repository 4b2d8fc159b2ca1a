package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbedor.iReader.DB.DBAdapter;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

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

import readstatus.ReadStatusView;
import server.StandInServer;
import support.Reader;
import support.Screens;

/** The reader (J09, J10, J13, J14): a book opened from the shelf into BookBrowserFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    @Test
    public void j09TxtTurnsPagesByTapsAndKeysAndReopensAtTheSamePage() throws Exception {
        Reader.onShelf(Reader.novel("长夜"), "长夜", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长夜");
        BookBrowserFragment fragment = Reader.fragment(reader);
        Screens.screenshot(reader, "reader-page");
        String first = fragment.book.getPosition();

        Reader.tap(reader, 680, 900);
        String second = fragment.book.getPosition();
        assertNotEquals(first, second);
        Reader.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        String third = fragment.book.getPosition();
        assertNotEquals(second, third);
        Reader.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(second, fragment.book.getPosition());
        Reader.tap(reader, 40, 900);
        assertEquals(first, fragment.book.getPosition());
        Reader.tap(reader, 680, 900);
        Reader.tap(reader, 680, 900);
        assertEquals(third, fragment.book.getPosition());

        reader.onBackPressed();
        Reader.idle(500);
        assertTrue(reader.isFinishing());
        assertEquals(third, DBAdapter.getInstance().queryBook(fragment.book.getBookItem().mFile).mReadPosition);
        BookBrowserFragment again = Reader.fragment(Reader.openFromShelf("长夜"));
        assertEquals(third, again.book.getPosition());
    }

    @Test
    public void j10CatalogueJumpsAndBookmarksAreListedJumpedToAndDeleted() throws Exception {
        Reader.onShelf(Reader.novel("群山"), "群山", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("群山");
        BookBrowserFragment fragment = Reader.fragment(reader);

        Reader.openMenu(reader);
        Screens.screenshot(reader, "reader-menu");
        Reader.click(reader, "目录");
        ReadStatusView catalog = Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class);
        assertNotNull(catalog);
        ListView list = Reader.find(catalog, ListView.class);
        assertEquals(3, list.getAdapter().getCount());
        Screens.screenshot(reader, "reader-catalogue");
        list.performItemClick(list.getChildAt(2), 2, 2);
        Reader.idle(400);
        assertEquals(2, fragment.book.getChapterIndex());
        assertNull(Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class));

        // the menu is still open over the page: back closes it
        assertNotNull(Screens.findText(reader.getWindow().getDecorView(), "目录"));
        Reader.key(reader, KeyEvent.KEYCODE_BACK);
        assertNull(Screens.findText(reader.getWindow().getDecorView(), "目录"));
        Reader.tap(reader, 680, 900);
        String marked = fragment.book.getPosition();
        Reader.openMenu(reader);
        Reader.click(reader, "更多");
        Reader.click(reader, "添加书签");
        assertTrue(fragment.book.hasBookMark(null, 0, 0));
        Reader.tap(reader, 40, 900);
        Reader.tap(reader, 40, 900);
        assertNotEquals(marked, fragment.book.getPosition());

        Reader.openMenu(reader);
        Reader.click(reader, "目录");
        Reader.click(reader, "书签");
        catalog = Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class);
        list = Reader.find(catalog, ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Reader.idle(400);
        assertEquals(marked, fragment.book.getPosition());

        Reader.key(reader, KeyEvent.KEYCODE_BACK);
        Reader.openMenu(reader);
        Reader.click(reader, "目录");
        catalog = Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class);
        list = Reader.find(catalog, ListView.class);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Reader.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        Reader.idle(300);
        assertTrue(fragment.book.getBookMarks().isEmpty());
        assertNull(Reader.find(catalog, ListView.class));
    }
}
