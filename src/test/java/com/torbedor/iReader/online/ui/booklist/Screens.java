/*
 * Drives the app for the book-list tests under Robolectric. start() grants the required
 * permissions, launches the welcome screen and builds the main shelf from the activity that screen
 * starts. waitFor() runs the main looper until a condition holds, and screenshot() draws an
 * activity's window into a PNG. Tests call start() first and wrap each asynchronous step in
 * waitFor().
 */
package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The book-list, editor and comic tests' steps: the start, waiting for the server, screenshots. */
public class Screens {

    /**
     * Checks the condition up to 1000 times, running queued main-looper work and sleeping 10 ms
     * between checks, so a wait lasts about 10 s at most. The final call asserts, so a condition
     * that is still false fails the test.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** From the launcher to the main screen. */
    public static ActivityBookShelf start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // The activity is built from whatever intent the welcome screen started, but always as
        // ActivityBookShelf.
        return Robolectric.buildActivity(ActivityBookShelf.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /**
     * Draws the decor view at its laid-out size, so a zero width or height makes createBitmap
     * throw. The file goes under target/booklist in the working directory, and PNG ignores the
     * quality of 100.
     */
    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/booklist").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/booklist/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
