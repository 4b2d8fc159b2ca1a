/*
 * Puts a book with two highlights and one page idea into the database, opens it in the reader and
 * reaches the notes list through the menu's catalogue and notes tab. On BookNoteListFragment the
 * test checks the grouping by chapter. It edits a remark by feeding a result to the plug-in
 * fragment, deletes a row, opens a share card and exports the notes to a text file. Finally it
 * returns to the reader and checks that its highlights follow the table. idle() runs the main
 * looper for a fixed time between steps so that posted and delayed UI work completes; the database
 * is closed after the test.
 */
package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import ct.PermissionChecker;
import ideadb.PercentIdeaDao;
import server.StandInServer;
import support.Reader;
import support.Screens;

/** A book's notes — the list, a remark edited through the plug-in page's result, a delete, a share card, the export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookNoteListFragmentTest {

    private static final long DAY1 = 1700000000000L;
    /**
     * DAY2 is three days after DAY1, at 86400000 ms a day.
     */
    private static final long DAY2 = DAY1 + 86400000L * 3;

    private static BookHighLight highlight(BookItem book, String s, String e, String summary, String remark, long time) {
        BookHighLight h = new BookHighLight();
        h.bookId = book.mID;
        h.positionS = s;
        h.positionE = e;
        h.summary = summary;
        h.remark = remark;
        h.hasRemark = remark != null;
        // The time goes into style, the field the export dates each note by.
        h.style = time;
        h.color = 0xFFFF7200;
        DBAdapter.getInstance().insertHighLight(h);
        return h;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Only the list's current children are searched, so a row scrolled out of view is not found.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // Closing the adapter means the next test opens the database afresh.
        DBAdapter.getInstance().close();
    }

    @Test
    public void notesAreListedEditedDeletedSharedAndExported() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        BookItem book = Reader.onShelf(Reader.novel("春江花月夜"), "春江花月夜", 1);
        // The first highlight is in chapter 0 by its "0,..." positions and has a remark; the
        // second is in chapter 1 with none, so hasRemark is false.
        BookHighLight first = highlight(book, "0,10", "0,24", "春江潮水连海平", "开篇就是大景", DAY2);
        BookHighLight second = highlight(book, "1,5", "1,20", "江畔何人初见月", null, DAY1);
        PercentIdeaBean page = new PercentIdeaBean();
        page.bookId = book.mID;
        page.chapterId = 1;
        page.chapterName = "第一章";
        page.positionS = "0,40";
        page.positionE = "0,90";
        page.summary = "滟滟随波千万里";
        page.remark = "这一页写月光";
        page.noteType = 1;
        page.unique = "0.5_page";
        // The page idea is one second later than DAY1.
        page.style = DAY1 + 1000;
        PercentIdeaDao.getInstance().insert(page);

        // The reader: its menu's catalogue, the notes tab, then the book's notes list.
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("春江花月夜");
        View decor = reader.getWindow().getDecorView();
        Reader.fragment(reader).toggleReadMenu();
        idle(500);
        Screens.findText(decor, reader.getString(R.string.reader_menu_catalog)).performClick();
        idle(800);
        Screens.findText(decor, reader.getString(R.string.reader_catalog_tab_notes)).performClick();
        idle(300);
        Screens.findText(decor, reader.getString(R.string.reader_catalog_notes_manage)).performClick();
        idle(800);
        BookNoteListFragment notes = (BookNoteListFragment) reader.getCoverFragmentManager().getTopFragment();
        // The reader's windows (catalogue, menu) are closed under the list.
        assertTrue(!reader.getWindowControl().hasShowWindow());
        ListView list = (ListView) notes.getView().findViewById(R.id.cloudNoteBookList);
        // Chapter 1's label, its highlight and page idea in reading order, chapter 2's label and highlight.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("第一章", list.getAdapter().getItem(0));
        // Within a chapter, rows follow position, not time: "0,10" comes before "0,40" although
        // the highlight's DAY2 is later than the page idea's time.
        assertEquals(first.id, ((BookHighLight) list.getAdapter().getItem(1)).id);
        assertEquals(page, list.getAdapter().getItem(2));
        assertEquals(second.id, ((BookHighLight) list.getAdapter().getItem(4)).id);
        assertNotNull(Screens.findText(list, "开篇就是大景"));
        Screens.screenshot(reader, "notes-list");
        // The notes-list screenshot is also copied into target/start, replacing any earlier copy.
        new File("target/start").mkdirs();
        Files.copy(new File("target/screens/notes-list.png").toPath(), new File("target/start/notes-list.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // Edit: the remark page is a plug-in's; its result comes back to the list.
        row(list, "春江潮水连海平").findViewById(R.id.note_edit).performClick();
        idle(500);
        BaseFragment editor = reader.getCoverFragmentManager().getTopFragment();
        assertTrue(editor instanceof LoadPluginFragment);
        assertEquals("开篇就是大景", String.valueOf(editor.getArguments().getCharSequence("remark")));
        // The result carries the new remark and noteType true, which the list reads back when the
        // editor finishes.
        editor.setResult(8455, new Intent().putExtra("remark", "潮水与海一样平").putExtra("noteType", true));
        editor.finish();
        idle(800);
        // The edit is written to the table as well as shown in the list.
        assertEquals("潮水与海一样平", DBAdapter.getInstance().queryHighLightByKeyID(first.id).remark);
        assertNotNull(Screens.findText(list, "潮水与海一样平"));

        // Delete: gone from the table, and its row (with its chapter's label) from the list.
        row(list, "江畔何人初见月").findViewById(R.id.note_delete).performClick();
        idle(1000);
        assertNull(DBAdapter.getInstance().queryHighLightByKeyID(second.id));
        // Chapter 1's label went with its only note, leaving the label, the first highlight and
        // the page idea.
        assertEquals(3, list.getAdapter().getCount());

        // Share: the note's card.
        row(list, "滟滟随波千万里").findViewById(R.id.note_share).performClick();
        idle(500);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UIShareCard);
        Dialog card = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.findText(card.getWindow().getDecorView(), "滟滟随波千万里"));
        card.dismiss();

        // Export to a file in the notes folder: oldest first, each with its date, text and idea.
        notes.onToolMenuItemClick(null);
        idle(300);
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView items = findList(choice.getWindow().getDecorView());
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle(300);
        File out = new File(PATH.getNoteBook() + "春江花月夜-读书笔记.txt");
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The edited highlight is dated today rather than DAY2, so oldest first puts the page idea
        // ahead of it; lines end with CRLF and a blank line closes each note.
        assertEquals(DateFormat.format("yyyy-MM-dd", page.style) + "\r\n原文：滟滟随波千万里\r\n想法：这一页写月光\r\n\r\n"
                + DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) + "\r\n原文：春江潮水连海平\r\n想法：潮水与海一样平\r\n\r\n", text);

        // Back in the reader: its highlights are the table's, the deleted one gone, the edited one's remark new.
        notes.finish();
        idle(800);
        BookModel model = Reader.fragment(reader).book;
        // Leaving the list refreshes the reader's book, so only the edited highlight remains.
        assertEquals(1, model.getHighlights().size());
        assertEquals("潮水与海一样平", model.getHighlights().get(0).remark);
    }

    private static ListView findList(View view) {
        // Returns the first ListView in depth-first order, or null when the dialog has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
