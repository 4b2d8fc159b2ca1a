/*
 * Puts a book from the server on the shelf by inserting its BookItem directly, then opens it. It
 * reads the fragment's private ideaManager by reflection and waits until the server's counts
 * arrive. A tap beside paragraph 1's end then opens the idea list. The list is checked as it
 * pages: 15 rows first, then 17 after scrolling to the end. Likes change the count on screen at
 * once, and then either the server confirms the change or the old count comes back when the like
 * fails.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookItem;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** Other readers' ideas on a paragraph of a server book, listed in pages from the idea mark, and liked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderIdeasTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    /**
     * A 50 ms press counts as a tap; the 100 ms idle lets the tap's handling run.
     */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Reader.idle(100);
    }

    @Test
    public void paragraphIdeasListInPagesAndLikes() throws Exception {
        // a book of the server (id 101 in the idea service's data), downloaded onto the shelf
        File file = Reader.novel("想法");
        // Built by hand rather than through Reader.onShelf, so mBookID can be set to the id the
        // idea service knows.
        BookItem item = new BookItem();
        item.mName = "想法";
        item.mFile = file.getAbsolutePath();
        item.mType = 1;
        item.mBookID = 101;
        DBAdapter.getInstance().insertBook(item);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("想法");
        BookBrowserFragment fragment = Reader.fragment(reader);

        // the chapter's counts come from the server: paragraph 1 gets its mark with 17 ideas
        Field field = BookBrowserFragment.class.getDeclaredField("ideaManager");
        // ideaManager is a private field, so it is read by reflection.
        field.setAccessible(true);
        IdeaManager ideas = (IdeaManager) field.get(fragment);
        // Blocks until the manager holds 17 for (1, 1), the count the server gives paragraph 1.
        Screens.waitFor(() -> ideas.getServerIdeaCount(1, 1) == 17);
        Screens.screenshot(reader, "reader-idea-marks");
        // assertNotNull fails the test if no end rect came for paragraph 1 on the shown page.
        RectF end = fragment.layoutCore.getPageParagraphEnds().get(1);
        assertNotNull(end);

        // Taps past the paragraph's last line at its middle height: for an end rect with right 600
        // and height 40, x is 600 + 28 = 628.
        tap(fragment.bookView, end.right + end.height() * 0.7f, end.centerY());
        ListView list = (ListView) reader.getWindow().getDecorView().findViewById(R.id.idea_dialog_listView);
        assertNotNull(list);
        // The adapter's count includes footer views, so they are subtracted to get idea rows; the
        // first page holds 15.
        Screens.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 15);
        Reader.idle(300);
        Screens.screenshot(reader, "reader-idea-list");

        // the next page when the list is scrolled to its end: the last two
        for (int i = 0; i < 20; i++) {
            // Twenty half-height scrolls carry the list to its end, which asks for the next page.
            list.scrollListBy(list.getHeight() / 2);
            Reader.idle(50);
        }
        // 15 + 2 = 17: the second page brings the last two.
        Screens.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 17);

        // liking the first idea (12 likes): 13 on screen at once and on the server once it answers
        list.setSelection(0);
        Reader.idle(100);
        View row = rowOf(list, "林间小鹿");
        row.findViewById(R.id.iv_up).performClick();
        // The count rises before the server answers.
        assertEquals("13", ((TextView) row.findViewById(R.id.tv_up)).getText().toString());
        Screens.waitFor(() -> server.ideas.likes("t1") == 13 && "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        // The row is looked up again because the list may have rebound its views since the click.
        assertEquals("13", ((TextView) rowOf(list, "林间小鹿").findViewById(R.id.tv_up)).getText().toString());

        // liking one that its writer deleted meanwhile fails: the count goes back
        server.ideas.delete("t2");
        View second = rowOf(list, "河畔听风");
        second.findViewById(R.id.iv_up).performClick();
        // It shows 31 at once; after the failure it goes back to 30.
        assertEquals("31", ((TextView) second.findViewById(R.id.tv_up)).getText().toString());
        Screens.waitFor(() -> "点赞失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("30", ((TextView) rowOf(list, "河畔听风").findViewById(R.id.tv_up)).getText().toString());
    }

    /**
     * Searches only the rows currently laid out, and fails with an AssertionError when none holds
     * the nickname.
     */
    private static View rowOf(ListView list, String nick) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (Screens.findText(child, nick) != null) {
                return child;
            }
        }
        throw new AssertionError("no row of " + nick);
    }
}
