/*
 * Drives ActivityCartoon through the shared server. One test reads book 9001: page turning by tap
 * zones, then the reading menu's seek bar and step buttons, chapter buttons, catalogue dialog,
 * night and danmu switches, and the daily gift shake recorded in a file. open() launches the
 * activity and waits for the first page's bitmap. openMenu taps the menu zone and runs the main
 * looper 600 ms before asking the window control for the menu. Views without ids are found by
 * content description or exact text through recursive depth-first searches. The second test opens
 * book 9002, whose chapter list is empty, and checks that taps neither turn pages nor open the
 * menu.
 */
package com.torbedor.iReader.cartoon.ui;

import static com.torbedor.iReader.online.ui.booklist.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.online.ui.booklist.Screens;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.vellelor.iReader.shiguang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import server.StandInServer;

/** A comic book's pages and its menu: chapter seek and its reset, previous and next, catalogue, night, danmu, the gift's daily shake. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityCartoonTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
    }

    private static ActivityCartoon open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCartoon.class)
                .putExtra(ActivityCartoon.EXTRA_BOOK_ID, "9001").putExtra(ActivityCartoon.EXTRA_BOOK_NAME, "山海奇谈");
        // setup runs the lifecycle through resume, after which the page request is under way.
        ActivityCartoon a = Robolectric.buildActivity(ActivityCartoon.class, intent).setup().get();
        ImageView page = a.findViewById(R.id.cartoon_page_iv);
        // The page counts as loaded once its ImageView holds a bitmap drawable.
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        return a;
    }

    private static String pageText(ActivityCartoon a) {
        return ((TextView) a.findViewById(R.id.cartoon_page_tv)).getText().toString();
    }

    private static WindowCartoonRead openMenu(ActivityCartoon a) {
        a.findViewById(R.id.cartoon_menu_zone).performClick();
        // Running the looper 600 ms lets the menu's posted and delayed work finish before the
        // window is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // getWindow returns null when the menu is not shown, which the second test asserts.
        return (WindowCartoonRead) a.getWindowControl().getWindow(ActivityCartoon.MENU_ID);
    }

    private static View byDescription(View root, String description) {
        // A null description is compared like an empty one; the first match in depth-first order
        // is returned.
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) root).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pagesTurnAndTheMenuSeeksStepsAndSwitches() throws Exception {
        // Deleting the gift-shake record lets the shake, and its record, happen in this run.
        new File(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT).delete();
        ActivityCartoon a = open();
        // Each chapter has 3 pages: from page 1/3 the next zone goes to 2/3, then 3/3, then
        // chapter 2's page 1/3.
        assertEquals("第1话 出发  第1/3页", pageText(a));
        a.findViewById(R.id.cartoon_next_zone).performClick();
        a.findViewById(R.id.cartoon_next_zone).performClick();
        a.findViewById(R.id.cartoon_next_zone).performClick();
        assertEquals(2, a.getChapter());
        assertEquals("第2话 山路  第1/3页", pageText(a));
        // From a chapter's first page, the previous zone goes to the last page of the chapter
        // before.
        a.findViewById(R.id.cartoon_prev_zone).performClick();
        assertEquals("第1话 出发  第3/3页", pageText(a));

        WindowCartoonRead menu = openMenu(a);
        assertNotNull(menu);
        Screens.screenshot(a, "ComicMenu");
        // The gift button shook on the menu's entry, once today for this book.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_head_item_gift).getVisibility());
        String shaken = FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        // The record is keyed by the book id, so it starts with "9001=".
        assertTrue(shaken.startsWith("9001="));

        // Seek to chapter 3: the reminder names it while dragging, letting go opens it; reset goes back.
        Line_SeekBar seek = menu.findViewById(R.id.read_jump_group_id);
        SeekBar bar = (SeekBar) seek.getChildAt(1);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // setProgress reports fromUser false, so the captured listener is called by hand with
        // true, as a drag would.
        bar.setProgress(210);
        l.onProgressChanged(bar, 210, true);
        assertEquals("第3话 奇兽", ((TextView) menu.findViewById(R.id.read_chap_Name)).getText().toString());
        l.onStopTrackingTouch(bar);
        assertEquals(3, a.getChapter());
        // Reset returns to chapter 1, where the reader stood before the seek.
        menu.findViewById(R.id.read_jump_reset).performClick();
        assertEquals(1, a.getChapter());

        // The seek bar's step buttons move a chapter.
        seek.getChildAt(2).performClick();
        assertEquals(2, a.getChapter());
        seek.getChildAt(0).performClick();
        assertEquals(1, a.getChapter());

        menu.findViewById(R.id.read_next_Chap).performClick();
        assertEquals(2, a.getChapter());
        menu.findViewById(R.id.read_pre_Chap).performClick();
        assertEquals(1, a.getChapter());
        // Back on chapter 1, the bar reads 100.
        assertEquals(100, seek.getProgress());

        // Catalogue: the chapters' list; a tap opens one.
        byDescription(menu, "catalogue_button").performClick();
        AlertDialog catalogue = (AlertDialog) ShadowDialog.getLatestDialog();
        // The catalogue lists 4 chapters; clicking item 3 opens chapter 4.
        assertEquals(4, catalogue.getListView().getAdapter().getCount());
        shadowOf(catalogue).clickOnItem(3);
        assertEquals(4, a.getChapter());

        // Night and danmu switch and show on the page.
        menu = openMenu(a);
        // The current night state is read first, so the test works from either state.
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        byDescription(menu, night ? "daylight_mode_button" : "night_mode_button").performClick();
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(!night ? View.VISIBLE : View.GONE, a.findViewById(R.id.cartoon_night_shade).getVisibility());
        boolean danmu = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        // The label depends on the current state, and the click goes to its parent.
        TextView danmuText = findText(menu, danmu ? "关闭弹幕" : "开启弹幕");
        ((View) danmuText.getParent()).performClick();
        assertEquals(!danmu, ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        assertEquals(danmu ? "开启弹幕" : "关闭弹幕", danmuText.getText().toString());
        // Night is switched off, since ConfigMgr's settings last beyond this test.
        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);

        // Opened again the same day, the gift does not shake again.
        menu.findViewById(R.id.read_back).performClick();
        assertTrue(a.isFinishing());
        ActivityCartoon again = open();
        openMenu(again);
        // A second open on the same day leaves the record as it was, so no second shake.
        assertEquals(shaken, FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT));
    }

    @Test
    public void aComicWithoutChaptersStaysOnItsLoadingText() throws Exception {
        // Book 9002's chapter list comes back empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCartoon.class)
                .putExtra(ActivityCartoon.EXTRA_BOOK_ID, "9002").putExtra(ActivityCartoon.EXTRA_BOOK_NAME, "海底来信");
        ActivityCartoon a = Robolectric.buildActivity(ActivityCartoon.class, intent).setup().get();
        // the chapters' answer (an empty list) came back and was taken on the main thread
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "HttpChannel".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.cartoon_next_zone).performClick();
        a.findViewById(R.id.cartoon_menu_zone).performClick();
        // The loading text stays, because there is no chapter to turn to.
        assertEquals(a.getString(R.string.cartoon_loading), pageText(a));
        // The menu zone opens nothing without chapters.
        assertNull(a.getWindowControl().getWindow(ActivityCartoon.MENU_ID));
    }

    private static TextView findText(View root, String text) {
        // Only exact text matches; the first one in depth-first order is returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
