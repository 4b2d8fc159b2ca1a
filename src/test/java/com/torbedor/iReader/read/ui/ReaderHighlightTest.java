/*
 * Drives the TXT reader with synthetic Robolectric touch events to check highlights and notes end
 * to end. Each test opens the book that setUp put on the shelf and selects a sentence with a long
 * press on a paragraph's last character. It then acts on the highlight menu and checks both the
 * page and the rows the database holds for that book. select and tapHighlight aim their gestures
 * at the layout core's paragraph-end rectangles, so every gesture depends on the current page
 * layout.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.IdeaManager;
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

import java.lang.reflect.Field;
import java.util.ArrayList;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** Select text by a long press and drag; highlight it in a colour, change the colour, delete it, copy it, write a note on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderHighlightTest {
    /**
     * Set in setUp; its mID is the key that stored() uses to query highlights.
     */
    private BookItem mItem;

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        mItem = Reader.onShelf(Reader.novel("划线"), "划线", 1);
    }

    @After
    public void tearDown() {
        // Closes the DBAdapter singleton after each test, once every stored() query has run.
        DBAdapter.getInstance().close();
    }

    /**
     * The caller passes the same down time to every event of one gesture, so DOWN, MOVE and UP
     * read as a single gesture. Only the event time advances, and the meta state is 0.
     */
    private static void touch(View view, int action, float x, float y, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A long press on the paragraph's last character: the engine selects its sentence and the menu opens. */
    private static View select(Activity_BookBrowser_TXT reader, int paragraph) {
        BookBrowserFragment fragment = Reader.fragment(reader);
        RectF end = fragment.layoutCore.getPageParagraphEnds().get(paragraph);
        // One down time is shared by the press and its release.
        long down = SystemClock.uptimeMillis();
        touch(fragment.bookView, MotionEvent.ACTION_DOWN, end.centerX(), end.centerY(), down);
        // The wait between down and up is what makes this a long press. tapHighlight sends the
        // same pair with no wait, which is a tap.
        Reader.idle(800);
        touch(fragment.bookView, MotionEvent.ACTION_UP, end.centerX(), end.centerY(), down);
        Reader.idle(300);
        // The copy button stands for the whole menu: the helper fails unless the button exists and
        // is shown.
        View menu = reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_copy);
        assertTrue("the highlight menu", menu != null && menu.isShown());
        return menu;
    }

    private static void tapHighlight(Activity_BookBrowser_TXT reader, int paragraph) {
        BookBrowserFragment fragment = Reader.fragment(reader);
        RectF end = fragment.layoutCore.getPageParagraphEnds().get(paragraph);
        long down = SystemClock.uptimeMillis();
        // Down and up are sent back to back, so this is a tap. Over an existing highlight it opens
        // that highlight's menu, as the tests rely on.
        touch(fragment.bookView, MotionEvent.ACTION_DOWN, end.centerX(), end.centerY(), down);
        touch(fragment.bookView, MotionEvent.ACTION_UP, end.centerX(), end.centerY(), down);
        Reader.idle(300);
    }

    private ArrayList<BookHighLight> stored() {
        // Reads straight from the database rather than the in-memory book, so the assertions check
        // what was persisted.
        return DBAdapter.getInstance().queryHighLightsByBook(mItem.mID);
    }

    @Test
    public void selectByLongPressAndDragThenHighlightRecolourDelete() throws Exception {
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("划线");
        BookBrowserFragment fragment = Reader.fragment(reader);
        select(reader, 2);
        // getHighlightContent(-1, 0) is read here as the text of the current selection.
        String sentence = fragment.layoutCore.getHighlightContent(-1, 0);
        assertTrue(sentence, sentence.contains("第1段"));
        // dragging the selection's start handle up to paragraph 1's last character takes it in too
        RectF start = fragment.layoutCore.getPageParagraphEnds().get(1);
        long down = SystemClock.uptimeMillis();
        // the start handle sits at the selection's first character
        RectF first = firstSelected(fragment);
        // The drag starts at the left edge of the first selected character's rectangle, where the
        // start handle sits.
        touch(fragment.bookView, MotionEvent.ACTION_DOWN, first.left, first.centerY(), down);
        touch(fragment.bookView, MotionEvent.ACTION_MOVE, start.centerX(), start.centerY(), down);
        touch(fragment.bookView, MotionEvent.ACTION_UP, start.centerX(), start.centerY(), down);
        Reader.idle(300);
        String dragged = fragment.layoutCore.getHighlightContent(-1, 0);
        // Moving the start back to paragraph 1's end adds that paragraph's last character and the
        // line break before the old sentence. With sentence S, the result is "。\n" + S.
        assertEquals("。\n" + sentence, dragged);
        Screens.screenshot(reader, "reader-highlight-menu");

        // green: drawn and stored
        reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_green).performClick();
        Reader.idle(300);
        assertEquals(1, stored().size());
        // Checks the colour value that the green button stores. The summary must equal the dragged
        // text, not the first selection.
        assertEquals(-11093194, stored().get(0).color);
        assertEquals(dragged, stored().get(0).summary);

        // a tap on it opens its menu: another colour, then the rubber deletes it
        tapHighlight(reader, 2);
        reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_purple).performClick();
        Reader.idle(300);
        // Recolouring updates the one stored row; it adds no second row.
        assertEquals(-6004769, stored().get(0).color);
        tapHighlight(reader, 2);
        reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_line_clear).performClick();
        Reader.idle(300);
        assertTrue(stored().isEmpty());
        // gone from the page too: a tap there is no longer a highlight's
        tapHighlight(reader, 2);
        // A null lookup means no highlight menu was inflated, so the tap hit plain text.
        assertNull(reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_copy));
    }

    private static RectF firstSelected(BookBrowserFragment fragment) {
        // Relies on the highlight rectangles starting at the selection's first character.
        return fragment.layoutCore.getHighlightRects().get(0);
    }

    @Test
    public void highlightIsThereAfterReopening() throws Exception {
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("划线");
        select(reader, 3);
        reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_orange).performClick();
        Reader.idle(300);
        // Finishing and idling lets the next open build a new activity, which must load the
        // highlight back from storage.
        reader.finish();
        Reader.idle(500);

        Activity_BookBrowser_TXT again = Reader.openFromShelf("划线");
        // The reopened book's in-memory list holds exactly the one saved highlight.
        assertEquals(1, Reader.fragment(again).book.getHighlights().size());
        // drawn again: a tap on it is a tap on a highlight (its menu with the rubber)
        tapHighlight(again, 3);
        assertNotNull(again.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_line_clear));
        assertEquals(-36352, stored().get(0).color);
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboard() throws Exception {
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("划线");
        select(reader, 2);
        String sentence = Reader.fragment(reader).layoutCore.getHighlightContent(-1, 0);
        reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_copy).performClick();
        Reader.idle(300);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sentence, clipboard.getText().toString());
        // Copying fills the clipboard but stores no highlight.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void noteIsSavedMarkedAndInTheCatalogue() throws Exception {
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("划线");
        BookBrowserFragment fragment = Reader.fragment(reader);
        select(reader, 2);
        reader.getWindow().getDecorView().findViewById(R.id.tex_read_highlight_note).performClick();
        Reader.idle(300);
        // The note editor is taken as the latest dialog that was opened.
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText input = find(editor.getWindow().getDecorView(), EditText.class);
        input.setText("这一句值得记下来");
        Screens.findText(editor.getWindow().getDecorView(), reader.getString(R.string.reader_idea_submit)).performClick();
        Reader.idle(300);
        // no second editor is left behind it
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && Screens.findText(shown.getWindow().getDecorView(), reader.getString(R.string.reader_idea_submit)) != null);
        }

        BookHighLight note = stored().get(0);
        assertEquals("这一句值得记下来", note.remark);
        assertEquals(BookHighLight.TYPE_NOTE, note.getType());
        // marked on the page: its paragraph's idea mark counts it
        Field field = BookBrowserFragment.class.getDeclaredField("ideaManager");
        field.setAccessible(true);
        // After one note, the idea count for the paragraph the note was made on is 1.
        assertEquals(1, ((IdeaManager) field.get(fragment)).getParagraphIdeaCount(1, 2, null));

        // the catalogue (the read menu's 目录), its notes tab
        View page = fragment.bookView;
        long down = SystemClock.uptimeMillis();
        // A tap in the middle of the page opens the read menu, which holds the catalogue entry.
        touch(page, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, down);
        touch(page, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, down);
        Reader.idle(500);
        Screens.findText(reader.getWindow().getDecorView(), "目录").performClick();
        Reader.idle(500);
        ViewGroup tabs = (ViewGroup) reader.getWindow().getDecorView().findViewById(R.id.read_catalog_tabs);
        // The third tab (index 2) is the notes tab.
        tabs.getChildAt(2).performClick();
        Reader.idle(300);
        ListView list = (ListView) reader.getWindow().getDecorView().findViewById(R.id.read_catalog_list);
        assertNotNull(Screens.findText(list, "这一句值得记下来"));

        // still marked after reopening
        reader.finish();
        Reader.idle(500);
        Activity_BookBrowser_TXT again = Reader.openFromShelf("划线");
        // The same Field object is reused on the new fragment instance to show the mark survives
        // reopening.
        assertEquals(1, ((IdeaManager) field.get(Reader.fragment(again))).getParagraphIdeaCount(1, 2, null));
    }

    /**
     * Depth-first search that checks the view itself first, then its children in order. It returns
     * the first match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
