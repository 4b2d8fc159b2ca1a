/*
 * Checks three reader features against the shared server. The rest reminder activity must start
 * once the set reading time passes. The day's reading time must reach the Mine tab of the main
 * screen after the reader pauses. A serial book's update notice must switch on from the read
 * menu's more panel. Time is advanced in milliseconds with Reader.idle. Two of the tests sign in
 * by phone first.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountFlowsTest;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import support.Reader;
import support.Screens;

/**
 * The rest reminder after the configured reading time, today's reading time (sent to the server and shown
 * on the Mine tab) and a serial book's update notice switched from the reader's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingTimeTest {
    /**
     * Kept from setUp so the tests can sign in against it and ask it whether the notice was
     * recorded.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    @Test
    public void restReminderComesAfterTheSetTime() throws Exception {
        // as the reader's settings switch it on
        ConfigMgr.getInstance().getReadConfig().changeRestMindTime(30);
        Reader.onShelf(Reader.novel("提醒"), "提醒", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("提醒");
        // After 29 minutes nothing has started; peekNextStartedActivity looks without taking the
        // intent.
        Reader.idle(29 * 60000L);
        assertEquals(null, shadowOf(reader).peekNextStartedActivity());
        // 61 more seconds makes 30 minutes and 1 second, past the set time. getNextStartedActivity
        // takes the reminder's intent.
        Reader.idle(61000L);
        Intent rest = shadowOf(reader).getNextStartedActivity();
        assertEquals(Activity_RestMinder.class.getName(), rest.getComponent().getClassName());
        // The reminder receives the book's name in the "bname" extra.
        assertEquals("提醒", rest.getStringExtra("bname"));
    }

    @Test
    public void readingTimeReachesTheServerAndTheMineTab() throws Exception {
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        AccountFlowsTest.signInByPhone(server, "13900000022");
        Reader.onShelf(Reader.novel("计时"), "计时", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("计时");
        // 3 minutes 5 seconds is 185000 ms, which holds three whole minutes, the number formatted
        // into mine_read_time below.
        Reader.idle(3 * 60000L + 5000);
        // the user leaves the reader (it pauses)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        ActivityBookShelf shelf = Screens.openMainScreen();
        shelf.getTabView(ActivityBookShelf.TAB_MINE).performClick();
        String three = shelf.getString(R.string.mine_read_time, 3);
        // Waits until the Mine tab shows "3" formatted into its read-time text.
        Screens.waitFor(() -> Screens.findText(shelf.getWindow().getDecorView(), three) != null);
    }

    @Test
    public void updateNoticeSwitchesOnFromTheMenu() throws Exception {
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        AccountFlowsTest.signInByPhone(server, "13900000023");
        OnlineChapterTest.onlineBookOnShelf("长河夜话(提醒)", 2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长河夜话(提醒)");
        BookBrowserFragment fragment = Reader.fragment(reader);
        // Opens the read menu directly instead of by a tap on the page.
        fragment.toggleReadMenu();
        Reader.idle(500);
        android.view.View more = reader.findViewById(R.id.read_menu_more);
        assertNotNull(more);
        more.performClick();
        Reader.idle(300);
        String on = reader.getString(R.string.reader_head_notify_on);
        Screens.findText(reader.getWindow().getDecorView(), on).performClick();
        // Waits for the switched-on toast, which ends the request.
        Screens.waitFor(() -> reader.getString(R.string.toast_update_notify_on).equals(ShadowToast.getTextOfLatestToast()));
        // The server must then hold a notice for this user and OnlineChapterTest.BOOK_ID.
        assertTrue(server.reader.hasNotice(Account.getInstance().getUserName(), OnlineChapterTest.BOOK_ID));
    }
}
