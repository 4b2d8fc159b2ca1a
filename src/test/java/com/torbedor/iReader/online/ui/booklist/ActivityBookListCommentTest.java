/*
 * Tests the book-list comment editor. setUp starts the shared server with image inserts allowed
 * and opens the main screen through Screens.start. open calls the comment entrance for one list,
 * takes the intent it started and builds the editor activity from it. Helpers feed a picked image
 * back as an activity result, and run a search in the add-book screen to return its first result.
 * Taps are spaced past the editor's 500 ms guard. The tests check the count, the emoticons, the
 * delete key, the image, book and text limits, the draft kept across a close, submitting, and an
 * image refused with the server's message.
 */
package com.torbedor.iReader.online.ui.booklist;

import static com.torbedor.iReader.online.ui.booklist.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.Entrance.BookListCommentEntrance;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.vellelor.iReader.shiguang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The comment editor of a book list, its emoticons, image and book inserts with their limits, count, draft and submit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityBookListCommentTest {
    private StandInServer server;
    private ActivityBookShelf shelf;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        // Image inserts are allowed by default; the refusal test turns them off before opening the
        // editor.
        server.bookLists.setImageAuth(true, "");
        shelf = Screens.start();
    }

    private ActivityController<ActivityBookListComment> open() {
        BookListCommentEntrance.openComment(shelf, "1002", "张爱玲小说", "");
        Intent intent = started(shelf);
        ActivityController<ActivityBookListComment> c = Robolectric.buildActivity(ActivityBookListComment.class, intent).setup();
        // Runs the work posted while the activity was set up before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The next screen that a started for a result (Robolectric keeps one list for all activities). */
    static Intent started(Activity a) {
        // Drains Robolectric's shared list of started-for-result intents. The && binds tighter
        // than the ||, so an intent is returned when it has an action, like the image picker's, or
        // when it names a screen other than the main screen or the book selection. The method
        // returns null once the list is empty.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            // (the main screen itself, and the first start's book selection that it opens, are not the editor's)
            if (i.intent.getAction() != null || !i.intent.getComponent().getClassName().endsWith("ActivityBookShelf")
                    && !i.intent.getComponent().getClassName().endsWith("SelectBookActivity")) {
                return i.intent;
            }
        }
        return null;
    }

    /** Taps that come faster than the editor takes them (500 ms) are dropped, as a user's would be. */
    static void tap(View v) throws InterruptedException {
        // 510 ms is just over the editor's 500 ms guard, so each tap is taken instead of dropped.
        Thread.sleep(510);
        v.performClick();
    }

    private static void pickImage(ActivityBookListComment a, int n) throws Exception {
        tap(a.findViewById(R.id.zyeditor_iv_insert_img));
        Intent picker = started(a);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result is a content URI; n only makes each image's URI different.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/" + n)));
    }

    private static void pickBook(ActivityBookListComment a, String keyword) throws Exception {
        tap(a.findViewById(R.id.zyeditor_iv_insert_book));
        Intent search = started(a);
        // The add-book screen is built from the intent the editor started. Its first result is
        // clicked, which finishes it, and its result code and intent are handed back to the
        // editor.
        ActivityBookListAddBook add = Robolectric.buildActivity(ActivityBookListAddBook.class, search).setup().get();
        ((TextView) add.findViewById(R.id.booklist_add_keyword_et)).setText(keyword);
        add.findViewById(R.id.booklist_add_search_tv).performClick();
        ViewGroup results = add.findViewById(R.id.booklist_add_result_ll);
        waitFor(() -> results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        assertTrue(add.isFinishing());
        shadowOf(a).receiveResult(search, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static void waitAuth(ActivityBookListComment a) throws Exception {
        // The test takes a null color filter on the image button as the sign that the server's
        // image permission has arrived and inserts are enabled.
        waitFor(() -> ((android.widget.ImageView) a.findViewById(R.id.zyeditor_iv_insert_img)).getColorFilter() == null);
    }

    @Test
    public void typesInsertsCountsKeepsTheDraftAndSubmits() throws Exception {
        ActivityController<ActivityBookListComment> c = open();
        ActivityBookListComment a = c.get();
        ZyEditText edit = a.findViewById(R.id.booklist_comment_et);
        TextView count = a.findViewById(R.id.booklist_comment_count_tv);
        assertEquals("0/500", count.getText().toString());
        edit.append("好书");
        // The count reads typed characters over 500. The two characters just appended make it
        // 2/500.
        assertEquals("2/500", count.getText().toString());

        // The emoticon panel: a tap writes the emoticon, which counts as one character.
        a.findViewById(R.id.zyeditor_iv_switch_fullscreen).performClick();
        View panel = a.findViewById(R.id.zyeditor_emot_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        clickByDescription(panel, "微笑");
        assertTrue(edit.getText().toString().endsWith("😊"));
        assertEquals("3/500", count.getText().toString());

        waitAuth(a);
        pickImage(a, 7);
        pickBook(a, "金锁记");
        assertTrue(edit.getText().toString().contains("《金锁记》"));
        // The image and book inserts leave the count at 3, so they do not count as typed
        // characters.
        assertEquals("3/500", count.getText().toString());
        Screens.screenshot(a, "Editor");

        // Closed and opened again: the draft is back, with its image and book.
        c.pause().stop().destroy();
        ActivityBookListComment again = open().get();
        ZyEditText edit2 = again.findViewById(R.id.booklist_comment_et);
        assertEquals(edit.getText().toString(), edit2.getText().toString());
        // The draft also keeps the ids of the inserted books as a comma-separated string.
        assertEquals("134", edit2.getBookIds());

        // Submit hands the formatted text to the screen, which sends it; the count goes back to the caller.
        tap(again.findViewById(R.id.zyeditor_tv_submit_fullscreen));
        ViewGroup list = again.findViewById(R.id.booklist_comment_list_ll);
        waitFor(() -> list.getChildCount() == 1);
        String sent = ((TextView) list.getChildAt(0)).getText().toString();
        assertTrue(sent.startsWith("好书😊"));
        assertTrue(sent.contains("《金锁记》"));
        // After a submit the editor is empty, the result handed back reports one comment, and the
        // next opening finds no draft.
        assertEquals("", edit2.getText().toString());
        assertEquals(1, shadowOf(again).getResultIntent().getIntExtra("commentCount", 0));
        again.finish();
        assertEquals("", open().get().<ZyEditText>findViewById(R.id.booklist_comment_et).getText().toString());
    }

    @Test
    public void insertsAndTextStopAtTheirLimits() throws Exception {
        ActivityBookListComment a = open().get();
        ZyEditText edit = a.findViewById(R.id.booklist_comment_et);
        waitAuth(a);
        for (int i = 0; i < 9; i++) {
            pickImage(a, i);
        }
        tap(a.findViewById(R.id.zyeditor_iv_insert_img));
        // The tenth image is refused with a toast once nine are in.
        assertEquals("最多插入9张图片", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            pickBook(a, new String[]{"金锁记", "半生缘", "倾城之恋"}[i]);
        }
        tap(a.findViewById(R.id.zyeditor_iv_insert_book));
        assertEquals("最多插入3本书", ShadowToast.getTextOfLatestToast());
        // Three book picks give three comma-separated ids, and the fourth insert is refused.
        assertEquals(3, edit.getBookIds().split(",").length);

        // Past 500 characters the count turns red and submit refuses.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            text.append('字');
        }
        edit.append(text);
        TextView count = a.findViewById(R.id.booklist_comment_count_tv);
        assertEquals("501/500", count.getText().toString());
        assertEquals(a.getResources().getColor(R.color.color_FFE8554D), count.getCurrentTextColor());
        ViewGroup list = a.findViewById(R.id.booklist_comment_list_ll);
        int comments = list.getChildCount();
        tap(a.findViewById(R.id.zyeditor_tv_submit_fullscreen));
        assertEquals("最多输入500个字", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After the refused submit, a 300 ms wait and an idle leave the list with the same number
        // of comments, so nothing was sent.
        assertEquals(comments, list.getChildCount());
    }

    @Test
    public void withoutThePermissionAnImageIsRefusedWithTheServersMessage() throws Exception {
        server.bookLists.setImageAuth(false, "等级达到3级才能插入图片");
        ActivityBookListComment a = open().get();
        // There is no color filter to wait on when images are refused, so a 500 ms sleep and an
        // idle give the server's reply time to arrive.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        tap(a.findViewById(R.id.zyeditor_iv_insert_img));
        assertEquals("等级达到3级才能插入图片", ShadowToast.getTextOfLatestToast());
        // The refusal only shows the server's message; no image picker is started.
        assertEquals(null, started(a));
    }

    @Test
    public void theDeleteKeyDeletesASelectionDraggedBackwards() throws Exception {
        ActivityBookListComment a = open().get();
        ZyEditText edit = a.findViewById(R.id.booklist_comment_et);
        edit.append("张爱玲的小说");
        // Dragged from after "小" back to before "玲": the selection starts after it ends.
        edit.setSelection(5, 2);
        a.findViewById(R.id.zyeditor_iv_switch_fullscreen).performClick();
        clickByDescription(a.findViewById(R.id.zyeditor_emot_layout), a.getString(R.string.editor_emot_delete));
        assertEquals("张爱说", edit.getText().toString());
        assertEquals("3/500", ((TextView) a.findViewById(R.id.booklist_comment_count_tv)).getText().toString());
    }

    /**
     * Walks the whole tree depth first and clicks every view whose content description equals the
     * text, treating a missing description as empty. A match is not searched further, but its
     * siblings are.
     */
    private static void clickByDescription(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickByDescription(((ViewGroup) root).getChildAt(i), description);
            }
        }
    }
}
