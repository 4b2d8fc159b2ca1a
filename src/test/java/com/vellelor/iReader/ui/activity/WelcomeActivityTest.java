/*
 * Drives WelcomeActivity from a launcher intent under Robolectric and follows it to
 * ActivityBookShelf. The tests check the tab bar, what happens when permissions are refused, a
 * start that carries sign-in extras, and that a restart does not repeat the init. The helpers pump
 * the main looper and sleep in short steps, because some of the activity's work runs on another
 * thread and only reaches the looper later. awaitStarted and awaitToast each give up after 500
 * rounds. grantPermissions runs before every test, so a test that needs a refusal has to deny the
 * permissions itself.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The launcher start through WelcomeActivity to the main screen, and the rules on the way. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** The user has granted what the app asks for (but in the test of a refusal). */
    @Before
    public void grantPermissions() {
        // The refusal test undoes this grant with denyPermissions, because @Before runs before the
        // test body.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /** Answers the system's permission dialog that activity opened, refusing everything. */
    static void refusePermissionRequest(Activity activity) {
        // Lets 200 ms of main-looper time pass, so the permission request the activity posted has
        // been started before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // getNextStartedActivity removes the intent from the queue, so the second call in the
        // refusal test reads the second request instead of this one again.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Fails the test if the activity started anything other than a permission request at this
        // point.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // One DENIED entry per requested name, so the results line up with the names index by
        // index.
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Answers in the shape of the platform's permission result: the same names, a matching
        // results array and result code OK.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Builds the MAIN/LAUNCHER intent that the home screen would send to WelcomeActivity; every
     * test here starts from it.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
    }

    /** Runs the main looper until the activity has started another one (the init thread runs meanwhile). */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Up to 500 rounds of idling and a 10 ms sleep, about 5 s plus looper time; returns null
        // if nothing was started.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Uses peek rather than get, so the intent stays queued and a later
            // getNextStartedActivity still sees it.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Idling runs only what is already posted, so the sleep gives the init thread real
            // time to post more.
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Waits until the latest toast's text equals text, or until 500 rounds pass; it returns
     * nothing, so callers assert afterwards.
     */
    static void awaitToast(String text) throws InterruptedException {
        // The condition is checked before each round, so the loop exits at once if the toast is
        // already showing.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void launcherOpensMainScreenWithItsTabBar() throws Exception {
        // setup() runs create, start and resume, so the welcome page's views exist before they are
        // looked up.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcherIntent()).setup().get();
        // The first run shows no ad: the ad view holds the app's own welcome page.
        assertNotNull(welcome.findViewById(R.id.welcome_night_cover));
        Intent next = awaitStarted(welcome);
        assertNotNull(next);
        // The first activity started after the welcome page must be the bookshelf.
        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());

        // Builds the shelf from the very intent the welcome page started, so its extras reach the
        // shelf.
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class, next).setup().get();
        LinearLayout bar = shelf.findViewById(R.id.main_tab_bar);
        assertEquals(4, bar.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(bar.getChildAt(i) instanceof MainTabItemView);
            // i == 0 is true only for the first tab, so this asserts that exactly the first of the
            // four tabs starts selected.
            assertEquals(i == 0, bar.getChildAt(i).isSelected());
        }
        // isShowing is a static flag on the shelf class, so it is read without the instance.
        assertTrue(ActivityBookShelf.isShowing);
        // Index 3 is the last tab; clicking it must switch the shelf to TAB_MINE and drop the
        // selection from tab 0.
        bar.getChildAt(3).performClick();
        assertEquals(ActivityBookShelf.TAB_MINE, shelf.getCurrentTab());
        assertFalse(bar.getChildAt(0).isSelected());
    }

    @Test
    public void refusedPermissionsStopTheStartWithATip() throws Exception {
        // Overrides the grant from @Before, so the activity has to ask for the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcherIntent()).setup().get();
        // The first refusal leads to a second request with the result callback; that one is refused too.
        refusePermissionRequest(welcome);
        refusePermissionRequest(welcome);
        // Two seconds of looper time let the tip toast be posted after the second refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The tip is formatted with an empty argument and trimmed, which leaves its fixed text
        // before the placeholder; startsWith then matches whatever argument the activity put in.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(welcome.getString(R.string.permission_denied_tip, "").trim()));
        // Nothing was started, so the start stopped at the welcome page.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void alipayStartReportsTheLoginResultThenOpensTheShelf() throws Exception {
        // No server is set, so the sign-in request fails as a network error.
        Intent intent = launcherIntent().putExtra("alipay_user_id", "2088").putExtra("auth_code", "code1");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // Waits for the failure toast first, because the sign-in answer comes from another thread.
        awaitToast(APP.getString(R.string.alipay_login_failed));
        Intent next = awaitStarted(welcome);

        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());
        assertEquals(APP.getString(R.string.alipay_login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(APP.getString(R.string.use_alipay)));
    }

    @Test
    public void returningAfterAStopDoesNotRunTheInitAgain() throws Exception {
        ActivityController<WelcomeActivity> controller =
                Robolectric.buildActivity(WelcomeActivity.class, launcherIntent()).setup();
        // The first init has to finish, shown by the shelf being started, before the stored flag
        // is checked.
        assertNotNull(awaitStarted(controller.get()));
        // The default is true, so this passes only if HAS_STARTED_APP was stored as false by the
        // first run.
        assertFalse(SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true));

        // A second run of the init would now record the app as started before.
        SPHelper.getInstance().setString("iReader_version", "1.0.0");
        // Drives onRestart and onResume on the same activity, without a new onCreate.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Still false, so the init did not run again on the way back.
        assertFalse(SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true));
    }
}
