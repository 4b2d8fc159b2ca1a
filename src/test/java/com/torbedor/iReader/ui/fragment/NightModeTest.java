/*
 * Stores night mode as on before the app starts, puts one book titled "夜读" on the shelf, and walks
 * from WelcomeActivity into ActivityBookShelf. It then draws the window by hand and compares exact
 * pixel colours of the settings row, the tab bar and the tab content, plus the book title's text
 * colour. It does this three times: in night mode, after one tap to day, and after a second tap
 * back to night. Each tap must also store the choice in SPHelper under "general_enable_night".
 * draw moves any switch animation on first, so each frame shows the view's own state.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import support.Reader;
import support.Screens;

/** The Mine tab's night switch redraws the tab and the main screen in the night colours, and back; the choice is kept across starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NightModeTest {

    /** The colour on screen at the middle of the view's top edge. */
    private static int colourAt(Bitmap screen, View view) {
        // getLocationInWindow gives the view's top-left corner in window pixels, the same
        // coordinates as the decor bitmap. The sample sits at the horizontal middle, 2 px below
        // the top edge. For example, a view at (0, 100) that is 720 px wide is sampled at (360,
        // 102).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return screen.getPixel(at[0] + view.getWidth() / 2, at[1] + 2);
    }

    private static Bitmap draw(ActivityBookShelf shelf, String name) throws Exception {
        // Idling first applies pending layout and colour changes posted to the main looper before
        // the bitmap is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // (drawing by hand does not move the switch's animation on: it is run to its end here)
        View night = shelf.findViewById(R.id.me_list_item__nightmode);
        Animation toggle = night.getAnimation();
        if (toggle != null) {
            // With its start set to 0, asking for the transformation at time 1000 moves the
            // animation to its state 1 s in. clearAnimation then detaches it, so the draw below
            // uses the view's own state.
            toggle.setStartTime(0);
            toggle.getTransformation(1000, new Transformation());
            night.clearAnimation();
        }
        View decor = shelf.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A null name skips the file. The bitmap is returned either way for the pixel checks.
        if (name != null) {
            new File("target/screens").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    @Test
    public void theNightSwitchRedrawsTheTabAndTheMainScreen() throws Exception {
        // The night mode chosen in an earlier run is stored, and the start applies it.
        SPHelper.getInstance().setBoolean("general_enable_night", true);
        Reader.onShelf(Reader.novel("夜读"), "夜读", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Polls up to 500 × 10 ms for the welcome screen to start the shelf. Unlike the waitFor
        // helpers elsewhere, it does not assert when time runs out.
        for (int i = 0; i < 500 && shadowOf(welcome).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // selectTab switches tabs directly, without clicking a tab view.
        shelf.selectTab(ActivityBookShelf.TAB_MINE);
        shadowOf(Looper.getMainLooper()).idle();
        View row = shelf.findViewById(R.id.me_list_item_setting);
        View bar = shelf.findViewById(R.id.main_tab_bar);
        View night = shelf.findViewById(R.id.me_list_item__nightmode);

        assertTrue(GlobalObserver.getInstance().isNight());
        Bitmap dark = draw(shelf, "mine-night");
        // These are exact ARGB comparisons against drawn pixels, so any change of colour or of
        // layout at the sampled point changes the result.
        assertEquals(0xff1c1c1e, colourAt(dark, row));
        assertEquals(0xff161618, colourAt(dark, bar));
        // The shelf tab (its toolbar at the top of the tab content) is dark too, and the Mine tab's guide leaves with its tab.
        View content = shelf.findViewById(R.id.main_tab_content);
        String guide = shelf.getString(R.string.guide11);
        // The guide text from R.string.guide11 must be somewhere in the window while the Mine tab
        // is selected, and gone once the shelf tab is.
        assertNotNull(Screens.findText(content.getRootView(), guide));
        shelf.selectTab(ActivityBookShelf.TAB_SHELF);
        assertEquals(0xff121214, colourAt(draw(shelf, "shelf-night"), content));
        // The shelf entry's title, found by its exact text, must carry the night text colour.
        assertEquals(0xffb4b4b4, Screens.findText(content, "夜读").getCurrentTextColor());
        assertNull(Screens.findText(content.getRootView(), guide));
        shelf.selectTab(ActivityBookShelf.TAB_MINE);

        Thread.sleep(250);
        night.performClick();
        assertFalse(GlobalObserver.getInstance().isNight());
        // getBoolean is given true as its default, so reading false proves that the tap stored
        // false rather than leaving the key unset.
        assertFalse(SPHelper.getInstance().getBoolean("general_enable_night", true));
        Bitmap day = draw(shelf, null);
        assertEquals(0xffffffff, colourAt(day, row));
        // The bar is only checked to differ from the night colour; any other day colour passes.
        assertNotEquals(0xff161618, colourAt(day, bar));
        shelf.selectTab(ActivityBookShelf.TAB_SHELF);
        assertEquals(0xfff7f7f7, colourAt(draw(shelf, "shelf-day"), content));
        assertEquals(0xff333333, Screens.findText(content, "夜读").getCurrentTextColor());
        shelf.selectTab(ActivityBookShelf.TAB_MINE);

        Thread.sleep(250);
        night.performClick();
        assertTrue(GlobalObserver.getInstance().isNight());
        // Here the default is false, so reading true proves that the second tap stored true.
        assertTrue(SPHelper.getInstance().getBoolean("general_enable_night", false));
        Bitmap back = draw(shelf, null);
        assertEquals(0xff1c1c1e, colourAt(back, row));
        assertEquals(0xff161618, colourAt(back, bar));
    }
}
