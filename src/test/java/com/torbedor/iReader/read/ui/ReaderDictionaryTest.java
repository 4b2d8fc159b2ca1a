/*
 * Writes a one-chapter book whose lines hold single words and a verse, then opens it from the
 * shelf before each test. The test long-presses lines to select them. With plugin_dict2 missing,
 * the selection's menu offers copy and a dictionary item. Accepting the not-installed dialog
 * installs the plug-in, and a new selection shows the word's entry in place of that item. A word
 * without an entry gets only the plain menu. touch and screenshot are static helpers that take the
 * view or activity they work on.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.vellelor.iReader.shiguang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ct.PermissionChecker;
import server.StandInServer;
import support.Reader;
import support.Screens;

/**
 * A selected word's entry from the dictionary plug-in, installed from the selection's menu when it is
 * missing; a word that the dictionary doesn't hold gets none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderDictionaryTest {

    /**
     * Opened in setUp; every helper finds its views through this activity's decor.
     */
    private Activity_BookBrowser_TXT mReader;

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/明月.txt");
        file.getParentFile().mkdirs();
        // The select heights in the test (300 and 390) aim at these lines once they are laid out.
        Files.write(file.toPath(), "第1章\n明月\n秋水\n春江潮水连海平，海上明月共潮生。\n".getBytes(StandardCharsets.UTF_8));
        Reader.onShelf(file, "明月", 1);
        mReader = Reader.openFromShelf("明月");
    }

    @After
    public void tearDown() {
        // Closes the shared DBAdapter so the next test's setUp opens the shelf anew.
        DBAdapter.getInstance().close();
    }

    /** A finger down at (x, y) for ms, then up. */
    static void touch(View view, float x, float y, long ms) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Reader.idle(ms);
        // The up event keeps t as its down time and reads its event time after the idle, so the
        // gap between them is the press length: 800 ms reads as a long press, 50 ms as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the selection's menu open, or close, before the caller checks it.
        Reader.idle(600);
    }

    /** A long press on the paragraph (its line's middle height) selects it and opens the selection's menu. */
    private void select(int y) {
        // Pressed 200 px from the left for 800 ms, long enough to select rather than tap.
        touch(mReader.getWindow().getDecorView(), 200, y, 800);
    }

    /** A tap away from the selection's menu closes it. */
    private void closeMenu() {
        // At 720 px wide, x 360 is the middle, and y 1000 is low on the page, away from the menu.
        touch(mReader.getWindow().getDecorView(), 360, 1000, 50);
    }

    private View view(int id) {
        return mReader.getWindow().getDecorView().findViewById(id);
    }

    private boolean shown(int id) {
        // The null check covers ids missing from the decor entirely, such as dict_title before the
        // plug-in exists.
        return view(id) != null && view(id).isShown();
    }

    @Test
    public void dictionaryInstalledFromTheMenuGivesAWordsEntry() throws Exception {
        // Precondition: the plug-in starts uninstalled, so the menu shows its dictionary item and
        // no entry.
        assertFalse(PluginUtil.isInstalled("plugin_dict2"));
        select(300);
        assertTrue(shown(R.id.tex_read_highlight_copy));
        assertTrue(shown(R.id.tex_read_highlight_dict));
        assertFalse(shown(R.id.dict_title));

        view(R.id.tex_read_highlight_dict_layout).performClick();
        Reader.idle(300);
        // The latest dialog is the not-installed prompt; its positive button starts the install.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.findText(dialog.getWindow().getDecorView(), mReader.getString(R.string.dict_dlg_notinstall_message)) != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the install and for LoadPluginFragment to leave the cover stack, so the next
        // long press reaches the page rather than the loader.
        Screens.waitFor(() -> PluginUtil.isInstalled("plugin_dict2")
                && !(mReader.getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment));
        assertEquals("插件 plugin_dict2 已安装", ShadowToast.getTextOfLatestToast());

        // The same line selected again now gets the entry from the installed plug-in.
        select(300);
        Screens.waitFor(() -> shown(R.id.dict_title));
        Reader.idle(600);
        // Compared trimmed, so padding around the title text does not matter.
        assertEquals("明月", ((TextView) view(R.id.dict_title)).getText().toString().trim());
        assertTrue(Screens.findText(view(R.id.layout_dict), "[míng yuè] ") != null);
        assertTrue(Screens.findText(view(R.id.layout_dict), "明亮的月亮\n指满月") != null);
        // With the entry shown, the menu's dictionary item is hidden.
        assertFalse(shown(R.id.tex_read_highlight_dict));
        screenshot(mReader, "dictionary");

        // The open menu is closed first, so the next long press starts a fresh selection.
        closeMenu();
        select(390);
        assertTrue(shown(R.id.tex_read_highlight_copy));
        assertFalse(shown(R.id.dict_title));
    }

    /** The screen as shown; windows and pages that closed are drawn no more (nothing here runs their exit animation). */
    static Bitmap screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        clearDisappearing(decor);
        // The decor must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs returns false without failing when
        // the folder exists.
        new File("target/reader").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/reader/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /**
     * Walks the tree depth first, clearing each ViewGroup's disappearing children before visiting
     * its children; leaf views are passed over.
     */
    private static void clearDisappearing(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearDisappearing(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
