package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountFlowsTest;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import privilege.PrivilegeManager;
import server.StandInServer;
import support.Reader;
import support.Screens;

/**
 * The reader's ads come from the ad plug-in: a page insert within a chapter and a page after its end (a
 * tap on either goes to the ad), and the read-end banner; with the ad-free privilege none is asked for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderAdTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Kept in a field because adFreeUserGetsNone uses the server's accounts to grant the
        // privilege.
        server = StandInServer.startShared();
        // Every permission in PermissionChecker.REQUIRED_PERMISSIONS is granted before any test
        // opens the reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /** Turns pages of the first chapter up to its last page; true when an inserted page came. */
    private static boolean insertWithinFirstChapter(BookBrowserFragment fragment) {
        // The cap of 20 turns keeps a chapter that never reaches its last page from looping
        // forever. The loop stops before index count - 1, so a one-page chapter turns no page and
        // gives false.
        for (int i = 0; i < 20 && fragment.layoutCore.getCurPageIndexInChapter() < fragment.layoutCore.getPageCountInChapter() - 1; i++) {
            fragment.layoutCore.onNextPage(0, 0);
            // Lets the turn settle before asking whether the current page is an inserted one.
            Reader.idle(50);
            if (fragment.layoutCore.isPatchPageCur()) {
                return true;
            }
        }
        return false;
    }

    private static void tap(View view, float x, float y) {
        // Both events share the down time, and the up comes 50 ms later: a tap, not a long press.
        // The 400 ms idle gives the tap's toast time to appear.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Reader.idle(400);
    }

    @Test
    public void pageInsertComesAndTakesItsTap() throws Exception {
        Reader.onShelf(Reader.novel("广告测试"), "广告测试", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("广告测试");
        BookBrowserFragment fragment = Reader.fragment(reader);
        assertTrue(insertWithinFirstChapter(fragment));
        OnlineChapterTest.screenshot(reader, null, "ad-page");

        View page = fragment.getView().findViewById(R.id.bookview);
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        // The latest toast is the ad's answer to the tap on the page.
        assertEquals(reader.getString(R.string.ad_standin_no_page), ShadowToast.getTextOfLatestToast());
        // one insert a chapter: the rest of the chapter goes on without
        fragment.layoutCore.onNextPage(0, 0);
        // Only one insert comes in a chapter, so the pages after it reach the chapter's last page
        // without another.
        assertFalse(insertWithinFirstChapter(fragment));
    }

    @Test
    public void chapterEndPageAndReadEndBannerCome() throws Exception {
        Reader.onShelf(Reader.novel("章末广告"), "章末广告", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("章末广告");
        BookBrowserFragment fragment = Reader.fragment(reader);
        // from the first chapter's last page the next page is the chapter's end page, then the next chapter
        fragment.layoutCore.onGotoPosition("0,100000");
        fragment.layoutCore.onNextPage(0, 0);
        Reader.idle(50);
        assertTrue(fragment.layoutCore.isPatchPageCur());
        // The end page still counts as chapter 0.
        assertEquals(0, fragment.layoutCore.getChapIndexCur());
        OnlineChapterTest.screenshot(reader, null, "chapter-end");
        View page = fragment.getView().findViewById(R.id.bookview);
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        assertEquals(reader.getString(R.string.ad_standin_no_page), ShadowToast.getTextOfLatestToast());
        fragment.layoutCore.onNextPage(0, 0);
        assertEquals(1, fragment.layoutCore.getChapIndexCur());
        assertFalse(fragment.layoutCore.isPatchPageCur());

        // Chapter 2 is the book's last chapter here; the banner shows once the jump lands there.
        fragment.layoutCore.onGotoPosition("2,100000");
        Reader.idle(50);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ad_read_end).getVisibility());
        OnlineChapterTest.screenshot(reader, null, "read-end");
        // at the book's end (the jump's refresh done): the last page, its end page, then the book's end page over it
        Reader.idle(300);
        fragment.layoutCore.onNextPage(0, 0);
        assertTrue(fragment.layoutCore.isPatchPageCur());
        // At the book's end a further turn gives false. It then puts a WebFragment on top, which
        // the next lines check.
        assertFalse(fragment.layoutCore.onNextPage(0, 0));
        Reader.idle(300);
        assertTrue(reader.getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        // back from it, the end page; on again, the book's end rather than the last page
        reader.onBackPressed();
        Reader.idle(300);
        assertTrue(fragment.layoutCore.isPatchPageCur());
        // After coming back, a turn still gives false and stays on the end page rather than moving
        // on.
        assertFalse(fragment.layoutCore.onNextPage(0, 0));
        assertTrue(fragment.layoutCore.isPatchPageCur());
        fragment.layoutCore.onPrevPage(0, 0);
        assertFalse(fragment.layoutCore.isPatchPageCur());
        assertEquals(2, fragment.layoutCore.getChapIndexCur());
    }

    @Test
    public void adFreeUserGetsNone() throws Exception {
        // The login state is loaded before signing in.
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        AccountFlowsTest.signInByPhone(server, "13900000021");
        // The VIP grant ends an hour from now, in seconds since the epoch (currentTimeMillis /
        // 1000 + 3600).
        server.accounts.setVip(Account.getInstance().getUserName(), 1, System.currentTimeMillis() / 1000 + 3600, "2099-01-01");
        PrivilegeManager.getInstance().refresh();
        // The privilege's refresh answers later, so the book opens only once it is available.
        Screens.waitFor(() -> PrivilegeManager.getInstance().isAvailable(true));
        Reader.onShelf(Reader.novel("免广告"), "免广告", 1);
        BookBrowserFragment fragment = Reader.fragment(Reader.openFromShelf("免广告"));
        assertFalse(insertWithinFirstChapter(fragment));
        // Even past the chapter's last page no end page comes.
        fragment.layoutCore.onNextPage(0, 0);
        assertFalse(fragment.layoutCore.isPatchPageCur());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.ad_read_end).getVisibility());
    }
}
