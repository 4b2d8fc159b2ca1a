/*
 * Drives the reader's search from end to end under Robolectric. setUp writes a three-chapter text
 * book, puts it on the shelf and opens it. Each test goes through search(), which opens the read
 * menu with a tap on the page, types the word, starts the search and waits for a final status. The
 * first test checks the result rows, then taps the second hit and checks the chapter, the page and
 * the yellow mark that marks() counts. The second test checks an empty list and the no-result
 * status. tearDown closes the DBAdapter singleton after each test.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Search.SearchItem;
import com.vellelor.iReader.shiguang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ct.PermissionChecker;
import server.StandInServer;
import support.Reader;
import support.Screens;

/** The search window lists every place of a word in the book with its context; a tap opens the place's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderSearchTest {

    /**
     * Set in setUp and read by decor(), status() and both tests, so every lookup goes through this
     * one activity's window.
     */
    private Activity_BookBrowser_TXT mReader;

    @Before
    public void setUp() throws Exception {
        // The server is started before the book is shelved and opened, so it is already up when
        // the reader opens.
        StandInServer.startShared();
        // Grants every permission in PermissionChecker.REQUIRED_PERMISSIONS to the application
        // before the reader is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // Three chapters of a page and more; the word stands once in chapters 2 and 3.
        StringBuilder sb = new StringBuilder();
        // Each chapter gets 30 lines, and the word's line replaces line i == 10*c - 2 only when c
        // > 1. For c=2 that is i=18, and for c=3 it is i=28 (still below 30). Chapter 1 would need
        // i=8 but is skipped, so exactly two hits exist.
        for (int c = 1; c <= 3; c++) {
            // These heading lines become the chapter titles, which is why the second result row's
            // detail is expected to read "第3章".
            sb.append("第").append(c).append("章\n");
            for (int i = 0; i < 30; i++) {
                sb.append(c > 1 && i == 10 * c - 2 ? "林尽水源，便得一山，桃花源在其中。\n" : "春江潮水连海平，海上明月共潮生。\n");
            }
        }
        // The books directory may not exist yet, so mkdirs runs before the write.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/春江.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        Reader.onShelf(file, "春江", 1);
        mReader = Reader.openFromShelf("春江");
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    /** The read menu's search (a tap on the page's middle opens the menu), the word typed and searched. */
    private ListView search(String word) throws Exception {
        View page = decor();
        // The tap lands at the centre of the decor view. At w360dp-h640dp-xhdpi the screen is
        // 720x1280 pixels, so the tap is near (360, 640).
        ReaderDictionaryTest.touch(page, page.getWidth() / 2f, page.getHeight() / 2f, 50);
        decor().findViewById(R.id.read_menu_search).performClick();
        // Gives the search window 600 ms of looper time to appear before its input and buttons are
        // looked up.
        Reader.idle(600);
        ((EditText) decor().findViewById(R.id.read_search_input)).setText(word);
        decor().findViewById(R.id.read_search_go).performClick();
        String searching = mReader.getString(R.string.reader_search_searching);
        // The wait ends only when the status is neither the searching text nor empty. Callers can
        // then compare it with the end or the none message.
        Screens.waitFor(() -> !searching.equals(status()) && !status().isEmpty());
        return (ListView) decor().findViewById(R.id.read_search_list);
    }

    private View decor() {
        return mReader.getWindow().getDecorView();
    }

    private String status() {
        return ((TextView) decor().findViewById(R.id.read_search_status)).getText().toString();
    }

    @Test
    public void searchListsEveryPlaceAndATapOpensItsPageWithTheWordMarked() throws Exception {
        LayoutCore core = Reader.fragment(mReader).layoutCore;
        // The page starts with no yellow pixels, so a positive count later can only come from the
        // search mark.
        assertEquals(0, marks(ReaderDictionaryTest.screenshot(mReader, "before")));

        ListView list = search("桃花源");
        assertEquals(mReader.getString(R.string.reader_search_end), status());
        // Two results: the lines planted in chapters 2 and 3 by setUp.
        assertEquals(2, list.getAdapter().getCount());
        // Both rows fit on screen, so child 1 is adapter position 1, the chapter 3 hit.
        View row = list.getChildAt(1);
        assertTrue(((TextView) row.findViewById(R.id.read_catalog_title)).getText().toString().contains("便得一山，桃花源在其中"));
        assertEquals("第3章", ((TextView) row.findViewById(R.id.read_catalog_detail)).getText().toString());
        ReaderDictionaryTest.screenshot(mReader, "search-results");

        // The item is read before the click so its start position can be checked on the page the
        // tap opens.
        SearchItem hit = (SearchItem) list.getAdapter().getItem(1);
        list.performItemClick(row, 1, 1);
        Reader.idle(600);
        assertFalse(mReader.getWindowControl().isShowing(800000000));
        assertTrue(mReader.getWindowControl().isShowing(900000002));
        // Chapter indexes count from zero, so the third chapter is index 2.
        assertEquals(2, core.getChapIndexCur());
        assertTrue(core.isPositionInCurPage(hit.mSearchPositionS));
        assertTrue(marks(ReaderDictionaryTest.screenshot(mReader, "search-hit")) > 0);
    }

    @Test
    public void aWordThatStandsNowhereSaysSo() throws Exception {
        // The word shares its first two characters with the planted phrase but appears nowhere
        // whole, so no row is listed.
        ListView list = search("桃花扇");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(mReader.getString(R.string.reader_search_none), status());
    }

    /** Pixels of the engine's search mark (yellow over the page). */
    private static int marks(Bitmap page) {
        // Samples every second pixel in both directions, a quarter of the bitmap. It counts a
        // pixel when red > 230, green > 200 and blue < 160; for example 0xFFFFFF00 counts, while
        // white 0xFFFFFFFF fails on blue. In (c >> 16 & 0xff) the shift binds tighter than &, so
        // this is the red byte.
        int n = 0;
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                int c = page.getPixel(x, y);
                if ((c >> 16 & 0xff) > 230 && (c >> 8 & 0xff) > 200 && (c & 0xff) < 160) {
                    n++;
                }
            }
        }
        return n;
    }
}
