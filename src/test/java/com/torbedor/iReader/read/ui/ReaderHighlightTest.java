package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** J11: text selected in the reader, highlighted in a colour or given a note, kept in the highlight table after reopening, erased. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderHighlightTest {
    private static final int HIGHLIGHT_MENU = 900000003;

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    /** A finger on the page at (x, y), held for a long press or lifted at once for a tap. */
    private static void touch(View page, float x, float y, boolean hold) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Reader.idle(hold ? 800 : 50);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Reader.idle(400);
    }

    private static ArrayList<BookHighLight> stored(BookItem book) {
        return DBAdapter.getInstance().queryHighLightsByBook(book.mID);
    }

    @Test
    public void highlightAndNoteStayAfterReopeningAndAreErased() throws Exception {
        BookItem book = Reader.onShelf(Reader.novel("枫桥夜泊"), "枫桥夜泊", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("枫桥夜泊");
        BookBrowserFragment fragment = Reader.fragment(reader);
        View page = fragment.bookView;
        float x = page.getWidth() / 2f;
        float y1 = page.getHeight() * 0.3f;
        float y2 = page.getHeight() * 0.5f;

        // A sentence held: its menu; orange marks it.
        touch(page, x, y1, true);
        assertTrue(reader.getWindowControl().isShowing(HIGHLIGHT_MENU));
        View decor = reader.getWindow().getDecorView();
        decor.findViewById(R.id.tex_read_highlight_orange).performClick();
        Reader.idle(300);
        assertEquals(1, stored(book).size());
        BookHighLight orange = stored(book).get(0);
        assertEquals(-36352, orange.color);
        assertTrue(orange.summary.length() > 0);
        assertEquals(BookHighLight.TYPE_LINE, orange.getType());

        // Another sentence held: a note on it, written in the idea editor.
        touch(page, x, y2, true);
        decor.findViewById(R.id.tex_read_highlight_note).performClick();
        Reader.idle(300);
        Dialog editor = ShadowDialog.getLatestDialog();
        View editorRoot = editor.getWindow().getDecorView();
        EditText input = findEdit(editorRoot);
        input.setText("夜半钟声");
        Screens.findText(editorRoot, reader.getString(R.string.reader_idea_submit)).performClick();
        Reader.idle(300);
        assertEquals(2, stored(book).size());
        BookHighLight note = stored(book).get(1);
        assertEquals("夜半钟声", note.remark);
        assertEquals(BookHighLight.TYPE_NOTE, note.getType());

        // The book closed and opened again from the shelf: both are there, drawn by the engine.
        reader.finish();
        Reader.idle(300);
        reader = Reader.openFromShelf("枫桥夜泊");
        fragment = Reader.fragment(reader);
        assertEquals(2, fragment.book.getHighlights().size());
        assertEquals("夜半钟声", fragment.book.getHighlights().get(1).remark);

        // A tap on a drawn highlight (found down the page's middle, where a tap elsewhere opens the
        // read menu) opens its menu with the eraser, which erases it.
        page = fragment.bookView;
        float y = page.getHeight() / 4f + 10;
        for (; y < page.getHeight() * 3 / 4f; y += 20) {
            touch(page, x, y, false);
            if (reader.getWindowControl().isShowing(HIGHLIGHT_MENU)) {
                break;
            }
            reader.getWindowControl().clear();
        }
        assertTrue(reader.getWindowControl().isShowing(HIGHLIGHT_MENU));
        decor = reader.getWindow().getDecorView();
        TextView eraser = (TextView) decor.findViewById(R.id.tex_read_highlight_line_clear);
        assertEquals(reader.getString(R.string.read_clear), eraser.getText().toString());
        eraser.performClick();
        Reader.idle(300);
        assertFalse(reader.getWindowControl().isShowing(HIGHLIGHT_MENU));
        assertEquals(1, stored(book).size());
        assertEquals(1, fragment.book.getHighlights().size());
        assertEquals(stored(book).get(0).id, fragment.book.getHighlights().get(0).id);
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
