package com.torbedor.iReader.online.ui.booklist.detail;

import static com.torbedor.iReader.online.ui.booklist.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.Screens;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.vellelor.iReader.shiguang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The owner edits a book list: name and description (the server's filter codes), the two switches, a book added. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityDetailEditTest {
    /**
     * Shared between the tests, so changes made by one test stay on the server for the next.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
    }

    /** The owner's detail, then its edit button. */
    private ActivityDetailEdit openEdit(String listId) throws Exception {
        // Sets the user and the server's owner before the detail opens, so the detail loads as the
        // owner's. The edit button is awaited until it is shown.
        ActivityBookShelf shelf = Screens.start();
        Account.getInstance().updateUser("owner_" + listId, "1");
        server.bookLists.setOwner(listId, "owner_" + listId);
        BookListDetailFragment f = BookListDetailFragmentTest.openDetail(shelf, listId);
        View edit = f.getView().findViewById(R.id.booklist_edit_bt);
        waitFor(() -> edit.isShown());
        edit.performClick();
        Intent intent = BookListDetailFragmentTest.nextStarted(shelf);
        ActivityDetailEdit a = Robolectric.buildActivity(ActivityDetailEdit.class, intent).setup().get();
        // Ready only when the detail and its editable name have arrived from the server.
        waitFor(() -> a.detail != null && a.detail.mBeanUpdate.mName != null);
        return a;
    }

    private static WindowBookListEdit editWindow(ActivityDetailEdit a) throws Exception {
        Thread.sleep(510);
        a.nameView.performClick();
        // The window is looked up by the number the name click opens it under, and is cast to the
        // edit window.
        return (WindowBookListEdit) a.mControl.getWindow(900000010);
    }

    private static void complete(WindowBookListEdit w, String name, String description) throws Exception {
        ((EditText) w.findViewById(R.id.booklist_edit_name_et)).setText(name);
        ((EditText) w.findViewById(R.id.booklist_edit_desc_et)).setText(description);
        Thread.sleep(510);
        w.findViewById(R.id.booklist_edit_complete_tv).performClick();
    }

    private static void choose(ActivityDetailEdit a, View switchView, boolean open) throws Exception {
        Thread.sleep(510);
        switchView.performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup content = (ViewGroup) pop.getContentView();
        Thread.sleep(510);
        // In the pop-up's content, child 1 is picked to open the switch and child 0 to close it.
        content.getChildAt(open ? 1 : 0).performClick();
    }

    @Test
    public void ownerRenamesSwitchesAndAddsABook() throws Exception {
        ActivityDetailEdit a = openEdit("1002");
        assertEquals("张爱玲小说", a.nameView.getText().toString());
        Screens.screenshot(a, "BookListEdit");

        WindowBookListEdit w = editWindow(a);
        EditText name = w.findViewById(R.id.booklist_edit_name_et);
        name.setText("一二三四五六七八九十一二三四五六七");
        // Seventeen characters are typed, and the test expects the field to keep only 15.
        assertEquals(15, name.getText().length());
        complete(w, "张爱玲的三部小说", "倾城之恋、金锁记和半生缘。");
        // The new name shows only after the server's answer, so the test waits for it. The success
        // toast and the new description are checked after that.
        waitFor(() -> "张爱玲的三部小说".equals(a.nameView.getText().toString()));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("倾城之恋、金锁记和半生缘。", a.introduceView.getText().toString());

        choose(a, a.findViewById(R.id.booklist_switch_iv), true);
        waitFor(() -> "书单已对所有人可见".equals(ShadowToast.getTextOfLatestToast()));
        choose(a, a.replenishView, true);
        waitFor(() -> "已允许读者补充书籍".equals(ShadowToast.getTextOfLatestToast()));

        // Add a book: the search finds it, the list has four books after.
        Thread.sleep(510);
        a.findViewById(R.id.add_book).performClick();
        Intent search = BookListDetailFragmentTest.nextStarted(a);
        // The search activity is built from the intent that the add button started.
        ActivityBookListAddBook add = Robolectric.buildActivity(ActivityBookListAddBook.class, search).setup().get();
        ((TextView) add.findViewById(R.id.booklist_add_keyword_et)).setText("受戒");
        add.findViewById(R.id.booklist_add_search_tv).performClick();
        ViewGroup results = add.findViewById(R.id.booklist_add_result_ll);
        waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        // Picking the single result finishes the search activity. Its result is then handed back
        // by hand with the same intent and RESULT_OK.
        waitFor(add::isFinishing);
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, null);
        // Four books is three plus the one added, and the test expects the added book first in
        // both the screen's list and the server's.
        waitFor(() -> a.detail != null && a.detail.mDetailBookList != null && a.detail.mDetailBookList.size() == 4);
        assertEquals(4, server.bookLists.bookCount("1002"));
        assertEquals("受戒", a.detail.mDetailBookList.get(0).mBookName);

        // Back on the detail, the changes show.
        a.finish();
        // Finishing the edit activity sets this result code for the detail it returns to.
        assertEquals(4359, shadowOf(a).getResultCode());
    }

    @Test
    public void filteredWordsAreRefusedWithTheServersCodes() throws Exception {
        // List 1001 is only checked for refusals here, so its name stays unchanged on the server.
        ActivityDetailEdit a = openEdit("1001");
        WindowBookListEdit w = editWindow(a);
        TextView title = w.getTitlefilterPromptTv();
        TextView content = w.getContentfilterPromptTv();
        String desc = a.detail.mBeanUpdate.mDescription;

        // The name alone carries a filtered word, so only the title prompt shows. The next two
        // submissions move the word to the description, then put it in both.
        complete(w, "赌博书单", desc);
        waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertEquals("书单名称包含不允许的词", title.getText().toString());
        assertEquals(View.GONE, content.getVisibility());

        complete(w, "新书单", "这里有广告");
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("书单描述包含不允许的词", content.getText().toString());
        assertEquals(View.GONE, title.getVisibility());

        complete(w, "赌博书单", "这里有广告");
        waitFor(() -> content.getVisibility() == View.VISIBLE && title.getVisibility() == View.VISIBLE);
        // With both refused, the title prompt carries the combined message.
        assertEquals("书单名称和描述包含不允许的词", title.getText().toString());

        // Only the description sent (the name unchanged): the other description code.
        complete(w, a.detail.mBeanUpdate.mName, "违禁的简介");
        // The refused description leaves the prompt shown and the name unchanged, and the edit
        // window stays open.
        waitFor(() -> content.getVisibility() == View.VISIBLE && title.getVisibility() == View.GONE);
        assertEquals("中文经典书单", a.nameView.getText().toString());
        assertTrue(a.mControl.isShowing(900000010));
    }
}
