/*
 * Helpers for Robolectric tests that drive the app's main screen. They grant the app's required
 * permissions, sign a user in on the shared server and walk from the launcher through
 * WelcomeActivity into ActivityBookShelf with a chosen tab. Other helpers poll a condition while
 * running the main looper, search a view tree for exact text and save the window as a PNG. Callers
 * use them in that order: grantPermissions, signIn, open, then waitFor or shows on what the screen
 * loads. State lives in the application, the Account singleton and the server, not in this class.
 */
package com.torbedor.iReader.ui.fragment;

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
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The main screen from the start command, as the store, discover and message tests use it. */
final class MainScreen {

    /**
     * Grants every permission in PermissionChecker.REQUIRED_PERMISSIONS to the test application,
     * so screens opened afterwards find them granted.
     */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /**
     * Polls up to 1000 times, each time running the main looper's queued tasks and then sleeping
     * 10 ms so background threads can post their results, which gives about 10 s in all. The
     * condition is called once more after the loop, and assertTrue fails the test if it is still
     * false, so the condition must be fine to call repeatedly.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Runs the tasks already queued on the main looper, without waiting for background work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user signed in by phone and code, as the login page does it. */
    static String signIn() throws Exception {
        // The account's login state is checked before the phone sign-in runs against the shared
        // server.
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        AccountFlowsTest.signInByPhone(StandInServer.startShared(), "13900000051");
        return Account.getInstance().getUserName();
    }

    /** From the launcher to the main screen, with that tab selected. */
    static ActivityBookShelf open(int tab) throws Exception {
        // The intent looks like a launcher start, aimed explicitly at WelcomeActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // The welcome screen moves on by starting another activity, which may come only after
        // background work, so the helper waits until Robolectric has recorded a started intent.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes that recorded intent, and the shelf is built from it, so
        // it gets whatever extras the welcome screen sent.
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // The tab is clicked as a user would click it, then the looper is idled so the tab's
        // content is in place before the shelf is returned.
        shelf.getTabView(tab).performClick();
        idle();
        return shelf;
    }

    /**
     * Depth-first search that stops at the first match. A TextView matches only on exact equality
     * of its whole text, a ViewGroup matches if any descendant does, and any other view never
     * matches. For example, "ID：x" matches a TextView reading "ID：x" but not one reading "ID：xy".
     */
    static boolean shows(View view, String text) {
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
     * Draws the decor view into an ARGB_8888 bitmap of its current size. The window must already
     * be laid out, because createBitmap throws on a zero width or height.
     */
    static void screenshot(ActivityBookShelf activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // mkdirs only reports false when the folder exists, so a later run overwrites a PNG with
        // the same name.
        new File("target/store").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/store/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
