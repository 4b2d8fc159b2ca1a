package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.KeyEvent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountFlowsTest;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ct.PermissionChecker;
import privilege.PrivilegeManager;
import server.StandInServer;
import support.Reader;
import support.Screens;

/** The reader's auto scroll (in a JVM of its own: the privilege's request is the first of the run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderAutoScrollTest {

    @After
    public void tearDown() {
        // DBAdapter is reached through getInstance, so its connection is shared state; closing it
        // here ends this test's use of it.
        DBAdapter.getInstance().close();
    }

    /**
     * Fetched again on every call, so a speed read after the volume key sees the value the key
     * left.
     */
    private static Config_Read config() {
        return ConfigMgr.getInstance().getReadConfig();
    }

    @Test
    public void autoScrollStartsChangesSpeedAndStopsOnATap() throws Exception {
        StandInServer server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        AccountFlowsTest.signInByPhone(server, "13800000014");
        // The expiry is the current time in epoch seconds plus 3600, so the privilege stays valid
        // for an hour, well past the test's length.
        server.accounts.setVip(Account.getInstance().getUserName(), 1, System.currentTimeMillis() / 1000 + 3600, "2099-01-01");
        PrivilegeManager.getInstance().refresh();
        // refresh's answer can come later, so the reader is opened only once isAvailable(true)
        // holds.
        Screens.waitFor(() -> PrivilegeManager.getInstance().isAvailable(true));
        Reader.onShelf(Reader.novel("星河"), "星河", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("星河");
        BookBrowserFragment fragment = Reader.fragment(reader);
        // The baseline position, taken before auto scroll starts.
        String start = fragment.book.getPosition();

        Reader.openMenu(reader);
        Reader.click(reader, "设置");
        reader.getWindow().getDecorView().findViewWithTag("AUTO").performClick();
        // a page goes by in (1 + speed × 0.4) s
        Reader.idle(1000 + config().mAutoScrollSpeed * 400L + 2000);
        String moved = fragment.book.getPosition();
        assertNotEquals(start, moved);

        // Only a change is asserted, not its direction.
        int speed = config().mAutoScrollSpeed;
        Reader.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertNotEquals(speed, config().mAutoScrollSpeed);

        // At xhdpi the 360×640 dp screen is 720×1280 px, so (680, 900) is near the right edge and
        // below the middle.
        Reader.tap(reader, 680, 900);
        String stopped = fragment.book.getPosition();
        // The wait is a full page period at the new speed plus margin; an unchanged position means
        // the scrolling stopped.
        Reader.idle(1000 + config().mAutoScrollSpeed * 400L + 2000);
        assertEquals(stopped, fragment.book.getPosition());
    }

}
