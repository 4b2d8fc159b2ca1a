/*
 * Tests the main screen's Mine tab, using its own copies of the launcher-to-shelf helpers. When
 * signed in, the header must show the account's nickname and ID and the server's balance, and the
 * refresh button must pick up a balance changed on the server. The vouchers row must open the
 * store plug-in's loading page, and the night switch must flip GlobalObserver. When signed out,
 * the header must ask the user to log in and the vouchers row must open the login page instead. A
 * third test checks that a night tap made before the tab is drawn still starts its animation on
 * the first drawing.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountFlowsTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import server.StandInServer;

/** The main screen's Mine tab, its header and balance from the server, its rows and night-mode switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MineFragmentTest {
    /**
     * The shared server, kept so a test can change an account's balance while the tab is open.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so sign-in and balance requests always have a server, and the
        // required permissions are granted before any welcome flow starts.
        server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each time (about 10 s),
     * then asserts the condition once more.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** A user signed in by phone and code, as the login page does it. */
    private String signIn() throws Exception {
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        AccountFlowsTest.signInByPhone(server, "13900000036");
        // The user name is returned because the header shows it after "ID：".
        return Account.getInstance().getUserName();
    }

    /** From the launcher to the main screen, with its Mine tab selected. */
    private static ActivityBookShelf openMineTab() throws Exception {
        // Same walk as MainScreen.open, but always ending on the Mine tab.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Waits for the welcome screen to start its next activity, then builds the shelf from that
        // exact intent.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        shelf.getTabView(ActivityBookShelf.TAB_MINE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shelf;
    }

    /**
     * Exact-text depth-first search. A TextView must equal the text completely, and a ViewGroup
     * matches through any descendant.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the laid-out window and writes it as target/mine/<name>.png, overwriting any earlier
     * file with that name.
     */
    private static void screenshot(ActivityBookShelf activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/mine").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/mine/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void mineTabShowsTheServersAccountOpensRowsAndSwitchesNight() throws Exception {
        // The user signs in before the tab opens, so the tab starts with a signed-in account.
        String user = signIn();
        ActivityBookShelf shelf = openMineTab();
        // getRootView gives the whole window's tree, so the ID line is found anywhere on the
        // screen, not only inside the header.
        View mine = shelf.findViewById(R.id.me_head_view).getRootView();
        View account = shelf.findViewById(R.id.me_list_item_account);
        // The balance row fills in only after the server replies, so the test polls until it shows
        // the new user's zero balance.
        waitFor(() -> shows(account, "0阅饼/0代金券"));
        assertTrue(shows(shelf.findViewById(R.id.me_head_view), Account.getInstance().getNickname()));
        assertTrue(shows(mine, "ID：" + user));
        screenshot(shelf, "MineTab");

        // The balance changes on the server; the header's refresh shows it.
        server.accounts.setBalance(user, 12, 3);
        shelf.findViewById(R.id.mine_head_refresh).performClick();
        waitFor(() -> shows(account, "12阅饼/3代金券"));

        // The vouchers page is the store plug-in's: it gets the plug-in loading page.
        shelf.findViewById(R.id.me_list_item_vouchers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The vouchers row opens LoadPluginFragment, not the voucher page itself. Its url argument
        // ends with the bookstore plug-in's VoucherFragment path.
        BaseFragment top = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof LoadPluginFragment);
        assertTrue(top.getArguments().getString("url").endsWith("pluginwebdiff_bookstore2/VoucherFragment"));
        // Back pops the cover page. With no cover page left, getTopFragment returns null.
        shelf.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shelf.getCoverFragmentManager().getTopFragment());

        assertFalse(GlobalObserver.getInstance().isNight());
        // Every night-switch tap in these tests comes after a 250 ms real-time pause. isNight
        // changes on the click itself, with no looper idle needed.
        Thread.sleep(250);
        shelf.findViewById(R.id.me_list_item__nightmode).performClick();
        assertTrue(GlobalObserver.getInstance().isNight());
    }

    @Test
    public void withoutAUserTheTabAsksToLogInAndRowsOpenNoPage() throws Exception {
        // Logging out first means the tab opens without a user and shows the
        // R.string.mine_login_now prompt in its header.
        Account.getInstance().logout();
        ActivityBookShelf shelf = openMineTab();
        View account = shelf.findViewById(R.id.me_list_item_account);
        assertTrue(shows(shelf.findViewById(R.id.me_head_view), APP.getString(R.string.mine_login_now)));
        // A signed-out tab shows no zero balance in the account row.
        assertFalse(shows(account, "0阅饼/0代金券"));

        // The vouchers row wants a user: it goes to the login page, not to its page.
        shelf.findViewById(R.id.me_list_item_vouchers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A row that needs a user opens LoginFragment as the top cover page.
        assertTrue(shelf.getCoverFragmentManager().getTopFragment() instanceof LoginFragment);
        shelf.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // A user the server does not know: the header follows the account, no balance comes.
        Account.getInstance().saveLoginData("ku", "kt", "", "nobody", "1", "", "", "");
        waitFor(() -> shows(shelf.findViewById(R.id.me_head_view), "ID：nobody"));
        // The half-second pause and idle give any balance reply time to arrive. The row must still
        // lack the zero balance afterwards.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(account, "0阅饼/0代金券"));
    }

    @Test
    public void theNightSwitchTurnedBeforeTheTabIsDrawnDrawsItsFirstFrame() throws Exception {
        // No sign-in here. The night state is read rather than assumed, and the test only checks
        // that the click flipped it.
        ActivityBookShelf shelf = openMineTab();
        boolean night = GlobalObserver.getInstance().isNight();
        Thread.sleep(250);
        shelf.findViewById(R.id.me_list_item__nightmode).performClick();
        assertTrue(GlobalObserver.getInstance().isNight() != night);
        // The tab's first drawing runs the switch's first frame.
        screenshot(shelf, "MineTabNightSwitched");
        assertTrue(shelf.findViewById(R.id.me_list_item__nightmode).getAnimation().hasStarted());
    }
}
