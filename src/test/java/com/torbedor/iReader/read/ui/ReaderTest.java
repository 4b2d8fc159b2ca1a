/*
 * Drives the reader under Robolectric, one book per test, each put on the shelf with
 * Reader.onShelf and opened with openFromShelf. The tests cover page turns by taps and volume keys
 * and the position restored on reopening. They also cover the catalogue's chapter jump with
 * adding, jumping to and deleting a bookmark, and the settings panel changing the drawn page.
 * Night mode, brightness and the refused screen direction are checked too, as is an epub plus a
 * cloud book added to the shelf after a confirmation on leaving. Positions are compared as the
 * strings book.getPosition() returns. setUp starts the shared server, grants permissions and sets
 * the screen-off timeout; tearDown closes the DBAdapter singleton.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbedor.iReader.DB.DBAdapter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import bookopen.CloudBookOpener;
import readstatus.ReadStatusView;
import server.StandInServer;
import support.Reader;
import support.Screens;

/** The reader (its auto scroll in ReaderAutoScrollTest): a book opened from the shelf into BookBrowserFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // Writes a screen-off timeout of 60000 ms, one minute, into the system settings before any
        // reader opens.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    @Test
    public void txtTurnsPagesByTapsAndKeysAndReopensAtTheSamePage() throws Exception {
        Reader.onShelf(Reader.novel("长夜"), "长夜", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长夜");
        BookBrowserFragment fragment = Reader.fragment(reader);
        Screens.screenshot(reader, "reader-page");
        // Positions are opaque strings, compared only for equality as pages turn.
        String first = fragment.book.getPosition();

        // The screen is 720 px wide, so x=680 taps the right edge and x=40 (used below) the left
        // edge. A right tap must move the position forward.
        Reader.tap(reader, 680, 900);
        String second = fragment.book.getPosition();
        assertNotEquals(first, second);
        // Volume down turns forward like a right tap; volume up must then return exactly to the
        // second page.
        Reader.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        String third = fragment.book.getPosition();
        assertNotEquals(second, third);
        Reader.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(second, fragment.book.getPosition());
        Reader.tap(reader, 40, 900);
        assertEquals(first, fragment.book.getPosition());
        // Two right taps from the first page must land on the same page that the tap plus
        // volume-down reached, so each turn is one page.
        Reader.tap(reader, 680, 900);
        Reader.tap(reader, 680, 900);
        assertEquals(third, fragment.book.getPosition());

        reader.onBackPressed();
        Reader.idle(500);
        assertTrue(reader.isFinishing());
        // Leaving through back must have stored the last page in the book's database row, and
        // reopening must restore it.
        assertEquals(third, DBAdapter.getInstance().queryBook(fragment.book.getBookItem().mFile).mReadPosition);
        BookBrowserFragment again = Reader.fragment(Reader.openFromShelf("长夜"));
        assertEquals(third, again.book.getPosition());
    }

    @Test
    public void catalogueJumpsAndBookmarksAreListedJumpedToAndDeleted() throws Exception {
        Reader.onShelf(Reader.novel("群山"), "群山", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("群山");
        BookBrowserFragment fragment = Reader.fragment(reader);

        Reader.openMenu(reader);
        Screens.screenshot(reader, "reader-menu");
        Reader.click(reader, "目录");
        ReadStatusView catalog = Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class);
        assertNotNull(catalog);
        ListView list = Reader.find(catalog, ListView.class);
        // The catalogue lists three rows; the third, position 2, maps to chapter index 2 because
        // indexes count from zero.
        assertEquals(3, list.getAdapter().getCount());
        Screens.screenshot(reader, "reader-catalogue");
        list.performItemClick(list.getChildAt(2), 2, 2);
        Reader.idle(400);
        assertEquals(2, fragment.book.getChapterIndex());
        // The jump closes the catalogue view, but the menu stays, as the next check shows.
        assertNull(Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class));

        // the menu is still open over the page: back closes it
        assertNotNull(Screens.findText(reader.getWindow().getDecorView(), "目录"));
        Reader.key(reader, KeyEvent.KEYCODE_BACK);
        assertNull(Screens.findText(reader.getWindow().getDecorView(), "目录"));
        // Turns one page forward so the bookmark is placed away from where the jump landed.
        Reader.tap(reader, 680, 900);
        String marked = fragment.book.getPosition();
        Reader.openMenu(reader);
        Reader.click(reader, "更多");
        Reader.click(reader, "添加书签");
        assertTrue(fragment.book.hasBookMark(null, 0, 0));
        // Two pages back puts the reader elsewhere, so the later jump has something to prove.
        Reader.tap(reader, 40, 900);
        Reader.tap(reader, 40, 900);
        assertNotEquals(marked, fragment.book.getPosition());

        Reader.openMenu(reader);
        Reader.click(reader, "目录");
        Reader.click(reader, "书签");
        catalog = Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class);
        list = Reader.find(catalog, ListView.class);
        // Exactly the one bookmark added above is listed.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Reader.idle(400);
        assertEquals(marked, fragment.book.getPosition());

        Reader.key(reader, KeyEvent.KEYCODE_BACK);
        Reader.openMenu(reader);
        Reader.click(reader, "目录");
        catalog = Reader.find(reader.getWindow().getDecorView(), ReadStatusView.class);
        list = Reader.find(catalog, ListView.class);
        // The long-click listener is invoked directly with row 0 and a zero id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Reader.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the dialog's first item must delete the only bookmark. The catalogue then holds
        // no ListView, as the last check shows.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        Reader.idle(300);
        assertTrue(fragment.book.getBookMarks().isEmpty());
        assertNull(Reader.find(catalog, ListView.class));
    }

    /** The reader's screen as drawn. */
    private static Bitmap drawn(Activity_BookBrowser_TXT reader) {
        View decor = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Fetched on each call so every check sees the values as the last click left them.
     */
    private static Config_Read config() {
        return ConfigMgr.getInstance().getReadConfig();
    }

    @Test
    public void settingsChangeWhatIsDrawnAndTheScreenDirectionNeedsThePrivilege() throws Exception {
        Reader.onShelf(Reader.novel("江河"), "江河", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("江河");
        View decor = reader.getWindow().getDecorView();
        Bitmap page = drawn(reader);

        Reader.openMenu(reader);
        Reader.click(reader, "设置");
        Screens.screenshot(reader, "reader-settings");
        int size = config().mFontSize;
        decor.findViewById(R.id.read_font_bigger).performClick();
        Reader.idle(400);
        assertTrue(config().mFontSize > size);
        ViewGroup themes = (ViewGroup) decor.findViewById(R.id.read_font_themes);
        String theme = config().mUseTheme;
        // Clicks theme buttons in order until mUseTheme differs, never past the child count. If
        // the first button is the current theme, clicking it changes nothing and the loop moves
        // on.
        for (int i = 0; i < themes.getChildCount() && theme.equals(config().mUseTheme); i++) {
            themes.getChildAt(i).performClick();
            Reader.idle(400);
        }
        assertNotEquals(theme, config().mUseTheme);
        ViewGroup styles = (ViewGroup) decor.findViewById(R.id.read_font_styles);
        String style = config().mUseStyle;
        // The same search as for themes, over the style buttons and mUseStyle.
        for (int i = 0; i < styles.getChildCount() && style.equals(config().mUseStyle); i++) {
            styles.getChildAt(i).performClick();
            Reader.idle(400);
        }
        assertNotEquals(style, config().mUseStyle);
        int effect = config().mBookEffectMode;
        ViewGroup effects = (ViewGroup) decor.findViewById(R.id.read_type_effects);
        // Mode 0 clicks child 1; any other mode clicks child 0.
        effects.getChildAt(effect == 0 ? 1 : 0).performClick();
        Reader.idle(400);
        assertNotEquals(effect, config().mBookEffectMode);
        decor.findViewWithTag("PROTECT_EYES").performClick();
        Reader.idle(400);
        assertTrue(config().mProtectEyes);
        // Menus are closed first so they don't cover the page being drawn.
        Reader.closeWindows(reader);
        Bitmap changed = drawn(reader);
        assertFalse(changed.sameAs(page));
        // Pixel (20, 1250) lies near the bottom-left corner of the 720x1280 screen, where the page
        // background shows.
        assertNotEquals(page.getPixel(20, 1250), changed.getPixel(20, 1250));

        Reader.openMenu(reader);
        Reader.click(reader, "夜间");
        Reader.idle(1000);
        assertTrue(config().isNightMode());
        Reader.closeWindows(reader);
        Bitmap night = drawn(reader);
        // Night mode must make that pixel darker, measured as the red+green+blue sum.
        assertTrue(brightness(night.getPixel(20, 1250)) < brightness(changed.getPixel(20, 1250)));

        Reader.openMenu(reader);
        Reader.click(reader, "亮度");
        SeekBar seek = (SeekBar) decor.findViewById(R.id.read_bright_seek);
        // The seek listener is called directly with progress 10 and fromUser true.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 10, true);
        Reader.idle(300);
        // With night mode on, the window brightness must match mBrightnessForNight to within 0.02.
        assertEquals(reader.getWindow().getAttributes().screenBrightness, config().mBrightnessForNight, 0.02f);
        Reader.closeWindows(reader);

        // the screen direction is a privilege (unpaid here): refused, and the order page is offered
        Reader.openMenu(reader);
        Reader.click(reader, "设置");
        decor.findViewWithTag("SCREEN").performClick();
        Reader.idle(600);
        // The request is refused: orientation stays portrait and the stored direction stays 0.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        assertEquals(0, config().mScreenDirection);
    }

    /**
     * Sums the three channels, from 0 for black to 765 for white.
     */
    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    @Test
    public void anEpubOpensAndACloudBookNotOnTheShelfIsAddedOnLeaving() throws Exception {
        Reader.onShelf(Reader.epub("远方"), "远方", 2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("远方");
        BookBrowserFragment fragment = Reader.fragment(reader);
        // The epub opened from the shelf reports two chapters.
        assertEquals(2, fragment.book.getChapterCount());
        String first = fragment.book.getPosition();
        Reader.tap(reader, 680, 900);
        assertNotEquals(first, fragment.book.getPosition());

        // The id and name are set before getFilePath is called, and the novel file is copied to
        // that path.
        CloudAlbumItem cloud = new CloudAlbumItem();
        cloud.mBookId = 3301;
        cloud.mBookName = "归途";
        File file = new File(cloud.getFilePath());
        file.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so this needs a fresh files directory.
        java.nio.file.Files.copy(Reader.novel("归途").toPath(), file.toPath());
        CloudBookOpener.open(cloud, reader, 4);
        Activity_BookBrowser_TXT cloudReader = Screens.follow(reader, Activity_BookBrowser_TXT.class);
        Screens.waitFor(() -> Reader.fragment(cloudReader).book.isReady());
        // The cloud book is open but still has no database row.
        assertNull(DBAdapter.getInstance().queryBook(file.getAbsolutePath()));
        cloudReader.onBackPressed();
        Reader.idle(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog shown on back finishes the reader and adds the book's row with its
        // cloud id 3301.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Reader.idle(500);
        assertTrue(cloudReader.isFinishing());
        assertEquals(3301, DBAdapter.getInstance().queryBook(file.getAbsolutePath()).mBookID);
    }
}
