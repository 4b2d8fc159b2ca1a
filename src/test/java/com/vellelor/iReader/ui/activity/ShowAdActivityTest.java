package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;

import ct.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Coming back to the app after the ad timeout shows the splash ad, then the screen the user left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowAdActivityTest {

    private static TextView shownAd(View view) {
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().startsWith(view.getContext().getString(R.string.ad_standin_label))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownAd(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backAfterTheTimeoutShowsTheSplashThenTheScreenLeft() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, WelcomeActivityTest.launcherIntent()).setup().get();
        // The first run shows the welcome page with no ad.
        assertNull(shownAd(welcome.getWindow().getDecorView()));
        assertNotNull(WelcomeActivityTest.awaitStarted(welcome));
        ActivityController<ActivityBookShelf> shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
        shelf.get().selectTab(ActivityBookShelf.TAB_MINE);
        // The first run also opens the book selection over the main screen.
        assertEquals(SelectBookActivity.class.getName(), shadowOf(shelf.get()).getNextStartedActivity().getComponent().getClassName());

        // Away within the timeout: back on the same screen, no splash.
        shelf.pause().stop();
        shelf.restart().resume();
        assertNull(shadowOf(shelf.get()).getNextStartedActivity());

        // Away past the timeout: the splash ad opens over the screen.
        // (the app's clock is the machine's: the start is moved back by the timeout instead)
        shelf.pause().stop();
        ShowAdActivity.startTime -= ShowAdActivity.adTimeout + 1;
        shelf.restart().resume();
        Intent next = shadowOf(shelf.get()).getNextStartedActivity();
        assertEquals(ShowAdActivity.class.getName(), next.getComponent().getClassName());
        shelf.pause();
        ActivityController<ShowAdActivity> ad = Robolectric.buildActivity(ShowAdActivity.class, next).setup();
        shelf.stop();
        TextView block = shownAd(ad.get().getWindow().getDecorView());
        assertNotNull(block);
        assertNotNull(ad.get().findViewById(R.id.welcome_night_cover));
        screenshot(ad.get().getWindow().getDecorView(), "hot-start-splash");

        // Its end takes the user back where they were, with no screen of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ad.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.get().isFinishing());
        assertNull(shadowOf(ad.get()).getNextStartedActivity());
        shelf.restart();
        ad.pause().stop().destroy();
        shelf.resume();
        assertEquals(ActivityBookShelf.TAB_MINE, shelf.get().getCurrentTab());
        assertNull(shadowOf(shelf.get()).getNextStartedActivity());

        // Turning the screen past the timeout makes the screen again, but the app never left: no splash.
        ShowAdActivity.startTime -= ShowAdActivity.adTimeout + 1;
        RuntimeEnvironment.setQualifiers("+land");
        shelf.configurationChange();
        assertNull(shadowOf(shelf.get()).getNextStartedActivity());
    }

    @Test
    public void aLaterColdStartShowsTheSplashBeforeTheMainScreenAndATapEndsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // A run after the first: the version the first run stored is the app's.
        Device.init();
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, WelcomeActivityTest.launcherIntent()).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The start waits for the ad; a tap ends it and the main screen opens.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        shownAd(welcome.getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(welcome.getString(R.string.ad_standin_no_page), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityBookShelf.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    static void screenshot(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
