package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The start as a user makes it, waiting on the app's threads, finding text on screen, and screenshots. */
public class Screens {

    /** Runs the main looper until done, for up to a minute (the machines may be busy). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The bound is wall-clock time. Each round moves the looper on 10 ms and also sleeps 10
        // ms, so the app's own threads get real time to finish.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // done is called once more here, so a timeout fails the test instead of returning quietly.
        // done is called many times, so it must have no side effects.
        assertTrue(done.call());
    }

    /** The launcher intent to WelcomeActivity, then the main screen that it opens. */
    public static ActivityBookShelf openMainScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Welcome must start its next activity before the shelf can be built from that intent. The
        // intent's target is not checked here.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActivityBookShelf.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /** The started activity of that class, built and shown. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        return followController(from, cls).get();
    }

    /** The started activity of that class, built and shown, with its lifecycle's controller. */
    public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> followController(Activity from,
            Class<T> cls) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Taking the intent consumes it, so a later follow from the same activity waits for a
        // newer one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), cls.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** The visible view that shows exactly this text, or null. */
    public static TextView findText(View view, String text) {
        // Only whole, exact text matches, and only in shown views.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when the decor has not been laid out and its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; a screenshot with the same name writes over the last
        // one.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
