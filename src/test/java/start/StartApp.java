package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StandInServer;

/**
 * The app's start under Robolectric (not a test; surefire's default includes leave it out):
 * the server stand-in, the application, the launcher intent to WelcomeActivity, then each
 * activity that the one before starts. A screenshot of every screen reached goes to target/start/.
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Caps the chain of screens, so a loop of activities starting each other still ends.
     */
    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        // The server stand-in; it points the app's server setting (AppDgConfig.customHost) at itself.
        StandInServer server = StandInServer.startShared();
        System.out.println("START server stand-in at " + server.getBaseUrl());
        File dir = new File("target/start");
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        for (int n = 1; activity != null && n <= MAX_SCREENS; n++) {
            File shot = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
            screenshot(activity, shot);
            System.out.println("START screen " + n + ": " + activity.getClass().getName() + " -> " + shot);
            Intent next = awaitStarted(activity);
            // Permission requests are answered in turn until the activity starts something else.
            while (next != null && REQUEST_PERMISSIONS.equals(next.getAction())) {
                next = grantRequest(activity, next);
            }
            // A start without a component cannot be built as an activity here, so the walk ends.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            // Lets the screen's animations (the selected tab's) run to their end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * The action and extras the framework uses for its permission dialog intent.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The user grants what the system's permission dialog asks for; then the start goes on. */
    private static Intent grantRequest(Activity activity, Intent request) throws InterruptedException {
        String[] names = request.getStringArrayExtra(EXTRA_NAMES);
        System.out.println("START permission request " + java.util.Arrays.toString(names) + ": granted");
        // Also granted on the application, so later permission checks succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Left zero-filled: PERMISSION_GRANTED is 0, so every entry reads as granted.
        int[] results = new int[names.length];
        Intent answer = new Intent(REQUEST_PERMISSIONS).putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        return awaitStarted(activity);
    }

    /** The intent that activity starts, waiting up to 5 s while its worker threads run. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // idleFor moves the clock 10 ms each round, so delayed posts run too.
            // getNextStartedActivity removes the intent it returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At w360dp-h640dp-xhdpi (2 px per dp) the screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
