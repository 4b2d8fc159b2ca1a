package com.vellelor.iReader.ui.activity.SelectBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.VersionRecorder;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** The first start's book selection onto the shelf, the version record, and the update guide after a version change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectBookActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /** A bundled book that the app put on the shelf. */
    private static void bundled(int bookId) {
        BookItem item = new BookItem();
        item.mBookID = bookId;
        item.mName = "bundled " + bookId;
        // The path is the book directory plus the id, for example 1001.txt. The file itself is
        // never written.
        item.mFile = PATH.getBookDir() + bookId + ".txt";
        item.mType = 1;
        item.mBookSrc = 2;
        DBAdapter.getInstance().insertBook(item);
    }

    @Test
    public void firstStartSelectsBooksOntoTheShelfThenStartsPlainThenShowsTheUpdateGuide() throws Exception {
        bundled(1001);
        bundled(1002);
        ActivityBookShelf shelf = Screens.openMainScreen();
        SelectBookActivity select = Screens.follow(shelf, SelectBookActivity.class);
        View skip = select.findViewById(R.id.tv_down_time);
        // The skip countdown starts at 5 seconds.
        assertEquals("跳过 5s", ((android.widget.TextView) skip).getText().toString());
        Screens.screenshot(select, "SelectBook");
        // The chosen categories' list arrives while the user looks at the page.
        Thread.sleep(1500);
        // Drains what the list's arrival posted to the main thread before the choice is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        select.findViewById(R.id.btn_select).performClick();
        Screens.waitFor(select::isFinishing);

        // The books of categories 1 and 2 are downloaded onto the shelf; the bundled book that the server
        // still has (1002) is kept and not downloaded again, the one it doesn't (1001) leaves the shelf.
        Screens.waitFor(() -> DBAdapter.getInstance().queryBookIDWithoutPath(2001, null) != null
                && DBAdapter.getInstance().queryBookIDWithoutPath(2002, null) != null
                && DBAdapter.getInstance().queryBookIDWithoutPath(8201, null) != null);
        BookItem book = DBAdapter.getInstance().queryBookIDWithoutPath(2001, null);
        assertEquals("剑来长歌", book.mName);
        // The book was downloaded, not only recorded, because its file exists.
        assertTrue(FILE.isExist(book.mFile));
        assertNull(DBAdapter.getInstance().queryBookIDWithoutPath(1001, null));
        assertEquals("bundled 1002", DBAdapter.getInstance().queryBookIDWithoutPath(1002, null).mName);
        // Book 2003 is not put on the shelf.
        assertNull(DBAdapter.getInstance().queryBookIDWithoutPath(2003, null));
        // Finishing the selection records the app's version, and that record is what skips the
        // selection on the next start.
        assertEquals(Device.APP_UPDATE_VERSION, SPHelper.getInstance().getString("iReader_version", ""));

        // The next start goes straight to the main screen.
        ActivityBookShelf again = Screens.openMainScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started over the main screen.
        assertNull(shadowOf(again).peekNextStartedActivity());

        // After an update the guide shows its two pages, once.
        SPHelper.getInstance().setString("iReader_version", "0.9.0");
        // The older recorded version, 0.9.0, makes this start count as an update.
        ActivityBookShelf updated = Screens.openMainScreen();
        UpdateUserGuideActivity guide = Screens.follow(updated, UpdateUserGuideActivity.class);
        Screens.screenshot(guide, "UpdateUserGuide");
        ViewPager pager = findPager(guide.getWindow().getDecorView());
        assertEquals(2, pager.getAdapter().getCount());
        // The start button is clicked from the second and last page.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());
        // The guide also records the app's version, so the next start shows no guide.
        assertEquals(Device.APP_UPDATE_VERSION, SPHelper.getInstance().getString("iReader_version", ""));
        assertNull(shadowOf(Screens.openMainScreen()).peekNextStartedActivity());

        // The serialized book is the reader's type 24 and opens from the shelf as one, its first chapter from the server.
        assertEquals(24, DBAdapter.getInstance().queryBookIDWithoutPath(8201, null).mType);
        BookBrowserFragment reader = Reader.fragment(Reader.openFromShelf("星河来信"));
        assertTrue(reader.book instanceof SerializedEpubBook);
        // Waits for the page text, because the first chapter comes from the server.
        Screens.waitFor(() -> reader.layoutCore.getPageContent().contains("灯塔站"));
    }

    @Test
    public void theCountdownEndsTheSelectionAndRecordsTheVersion() throws Exception {
        // A first start: no version recorded (the preferences outlive a test of this class).
        SPHelper.getInstance().setString("iReader_version", "");
        // An empty recorded version makes the main screen open the selection.
        SelectBookActivity select = Screens.follow(Screens.openMainScreen(), SelectBookActivity.class);
        // At 3.1 seconds into the 5-second countdown it reads 2 seconds. The extra 100 ms makes
        // sure the third tick has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("跳过 2s", ((android.widget.TextView) select.findViewById(R.id.tv_down_time)).getText().toString());
        assertFalse(select.isFinishing());
        // At the countdown's end the selection ends (after its least loading time).
        Screens.waitFor(select::isFinishing);
        // The countdown's end records the version both in the preferences and through
        // VersionRecorder.
        assertEquals(Device.APP_UPDATE_VERSION, SPHelper.getInstance().getString("iReader_version", ""));
        assertEquals(Device.APP_UPDATE_VERSION, VersionRecorder.getRecord(2));
    }

    /**
     * Depth-first search for the first ViewPager. Returns null when there is none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager p = findPager(((ViewGroup) view).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
