package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Plug.Tts.TTSEngine;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** Reading aloud: the listen window from the read menu, through the speech engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadAloudTest {
    /**
     * The id that isShowing is asked about for the listen window.
     */
    private static final int TTS_WINDOW = 900000004;

    private Activity_BookBrowser_TXT mReader;
    private BookBrowserFragment mFragment;

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    /** A novel long enough to be read aloud for more than a quarter of an hour. */
    private void open() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 夜读").append(c).append('\n');
            for (int p = 0; p < 300; p++) {
                sb.append("这是第").append(c).append("章的第").append(p).append("段。读给你听！\n");
            }
        }
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/夜读.txt");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        Reader.onShelf(f, "夜读", 1);
        mReader = Reader.openFromShelf("夜读");
        mFragment = Reader.fragment(mReader);
    }

    private LayoutCore core() {
        return mFragment.layoutCore;
    }

    private WindowControl windows() {
        return mReader.getWindowControl();
    }

    /**
     * xPart is a fraction of the page's width: 0.5 taps the middle, 0.9 the right side.
     */
    private void tap(float xPart) {
        View v = mFragment.bookView;
        float x = v.getWidth() * xPart;
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        Reader.idle(500);
    }

    private void click(int id) {
        View v = mReader.getWindow().getDecorView().findViewById(id);
        // performClick works on hidden views too, so the button is first required to be shown.
        assertTrue(v.isShown());
        v.performClick();
        Reader.idle(500);
    }

    private void back() {
        mReader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mReader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Reader.idle(500);
    }

    /** The time the engine takes for the page shown, in milliseconds. */
    private long pageMillis() {
        // Multiplying by 1000L before dividing keeps the milliseconds. For example, 300 characters
        // at 5 a second give 60000 ms.
        return core().getPageContent().length() * 1000L / TTSEngine.CHARS_PER_SECOND;
    }

    /** Listening from the menu: the window opens, the engine reads the page shown and the page follows it. */
    private void startListening() {
        tap(0.5f);
        click(R.id.read_menu_tts);
        assertTrue(windows().isShowing(TTS_WINDOW));
    }

    @Test
    public void listensFromThePagePausesResumesAndStops() throws Exception {
        open();
        // The tap on the right turns to the page at index 1, so after one page is read the index
        // is 2.
        tap(0.9f);
        String page = core().getPosition();
        long page2 = pageMillis();
        startListening();
        Screens.screenshot(mReader, "tts-window");

        // the page shown is read, then the next: the page follows the spoken sentences
        Reader.idle(page2 / 2);
        assertEquals(page, core().getPosition());
        // The other half of the page plus a second of slack; the reading has moved on by then.
        Reader.idle(page2 / 2 + 1000);
        assertEquals(2, core().getCurPageIndexInChapter());
        back();
        assertFalse(windows().isShowing(TTS_WINDOW));

        // a tap on the page's middle opens the window again, which pauses the reading
        Reader.idle(pageMillis() / 2);
        String paused = core().getPosition();
        // Taken before the pause: the half of the page still to be read once listening resumes.
        long left = pageMillis() / 2;
        tap(0.5f);
        assertTrue(windows().isShowing(TTS_WINDOW));
        Reader.idle(pageMillis() * 2);
        assertEquals(paused, core().getPosition());

        // closing it resumes from the sentence reached: only the page's other half is left
        back();
        // Half a page is enough only if reading resumes mid-page. Restarting the page would still
        // leave index 2 showing.
        Reader.idle(left + 1000);
        assertEquals(3, core().getCurPageIndexInChapter());

        // the window's exit stops the reading; a tap on the middle is the menu's again
        tap(0.5f);
        click(R.id.read_tts_exit);
        assertFalse(windows().isShowing(TTS_WINDOW));
        String stopped = core().getPosition();
        Reader.idle(pageMillis() * 2);
        assertEquals(stopped, core().getPosition());
        tap(0.5f);
        assertFalse(windows().isShowing(TTS_WINDOW));
        assertTrue(mReader.getWindow().getDecorView().findViewById(R.id.read_menu_tts).isShown());
    }

    @Test
    public void timedStopEndsListening() throws Exception {
        open();
        startListening();
        click(R.id.read_tts_timeout);
        Screens.findText(mReader.getWindow().getDecorView(), "15分钟").performClick();
        Reader.idle(500);

        // still reading in the quarter's last minute (a page takes less), then stopped
        Reader.idle(14 * 60000);
        String reading = core().getPosition();
        Reader.idle(60000 + 1000);
        String stopped = core().getPosition();
        assertNotEquals(reading, stopped);
        // Five more minutes with no movement show the reading has ended rather than paused for one
        // page.
        Reader.idle(5 * 60000);
        assertEquals(stopped, core().getPosition());
        // The timer also closes the listen window, so a middle tap opens the read menu again.
        assertFalse(windows().isShowing(TTS_WINDOW));
        tap(0.5f);
        assertTrue(mReader.getWindow().getDecorView().findViewById(R.id.read_menu_tts).isShown());
    }
}
