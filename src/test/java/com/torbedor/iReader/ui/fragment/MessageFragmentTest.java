/*
 * One long scenario on the message page, reached from the Mine tab's messages row after sign-in.
 * The server starts with 13 messages, 9 of them unread, and sends them 10 at a time. The test
 * pages to the end, refreshes, deletes one message by long press, marks all read, deletes two in
 * edit mode and then deletes the rest to reach the empty view. Loading runs off the main thread,
 * so each step polls the presenter's list or counts. Each step starts from what the previous one
 * left.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** The Mine tab's messages row opens the signed-in user's messages: paging, refresh, delete, mark read, empty. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageFragmentTest {

    /**
     * Reads the page's private footerView by reflection. In this test, state 0 follows a page that
     * brought rows and state 2 follows the empty page that ends the list.
     */
    private static int footerState(MessageFragment page) {
        return ((FooterView) ReflectionHelpers.getField(page, "footerView")).getFooterState();
    }

    /** Lets the list lay out its rows again, as a frame on the screen does. */
    private static void frame() {
        // Advances the main looper's clock by one second so that delayed tasks, layout passes
        // among them, run. Without this, findViewByPosition can return null for rows that have not
        // been laid out yet.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    }

    /**
     * Fires a toolbar menu item by id, as if the user had chosen it. Below, item 1 marks all
     * messages read and item 2 enters edit mode.
     */
    private static void menu(MessageFragment page, int id) {
        ((ZYToolbar) page.getView().findViewById(R.id.public_top)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void messagesLoadPageRefreshDeleteMarkReadAndEmpty() throws Exception {
        StandInServer.startShared();
        MainScreen.grantPermissions();
        MainScreen.signIn();
        ActivityBookShelf shelf = MainScreen.open(ActivityBookShelf.TAB_MINE);
        shelf.findViewById(R.id.me_list_item_msg).performClick();
        MainScreen.idle();
        MessageFragment page = (MessageFragment) shelf.getCoverFragmentManager().getTopFragment();
        MessagePresenter presenter = page.getPresenter();
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list_view);
        // The first page holds 10 of the 13 messages, and the list becomes visible only once that
        // data has arrived.
        MainScreen.waitFor(() -> presenter.msgList.size() == 10 && list.getVisibility() == View.VISIBLE);
        assertEquals(13, presenter.getTotalCount());
        assertEquals(9, presenter.getUnreadCount());
        MainScreen.screenshot(shelf, "Messages");

        // The end of the list loads the last three; the page after them is empty: no more.
        page.loadMoreData();
        // The second page adds the remaining 3, so 10 + 3 = 13 rows, with the footer back in state
        // 0.
        MainScreen.waitFor(() -> presenter.msgList.size() == 13 && footerState(page) == 0);
        page.loadMoreData();
        MainScreen.waitFor(() -> footerState(page) == 2);
        assertEquals(13, presenter.msgList.size());

        // Pulling down shows the first page again.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                page.getView().findViewById(R.id.pull_to_refresh), "mListener")).onRefresh();
        // Calling the listener directly skips the swipe gesture. The refresh replaces the 13 rows
        // with the first page of 10.
        MainScreen.waitFor(() -> presenter.msgList.size() == 10);

        // A long press offers deleting the message.
        frame();
        // The first row's id is kept so the test can check that the long-pressed row itself was
        // removed.
        String first = presenter.msgList.get(0).getId();
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        // The long press shows a popup whose content is a ListView; the test relies on position 0
        // being the delete entry.
        ListView menu = (ListView) ((android.widget.PopupWindow) ReflectionHelpers.getField(page, "menuPopWindow")).getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 3);
        MainScreen.waitFor(() -> presenter.msgList.size() == 9);
        assertFalse(first.equals(presenter.msgList.get(0).getId()));

        // All read.
        menu(page, 1);
        // Marking all read must bring the unread count to 0 and set isRead to 1 on every row still
        // in the list.
        MainScreen.waitFor(() -> presenter.getUnreadCount() == 0);
        for (MsgItemData m : presenter.msgList) {
            assertEquals(1, m.getIsRead());
        }

        // Editing: two checked rows go.
        frame();
        // Item 2 switches the page into editing. The frames around the taps let the rows rebind in
        // their checkable form before they are tapped.
        menu(page, 2);
        frame();
        list.getLayoutManager().findViewByPosition(0).performClick();
        frame();
        list.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals(2, presenter.getCheckedCount());
        page.getView().findViewById(R.id.message_delete_checked).performClick();
        // The server total falls from 12 (13 minus the long-pressed message) to 10, and the page
        // leaves edit mode after the delete.
        MainScreen.waitFor(() -> presenter.getTotalCount() == 10 && !page.isEditing());

        // All of them: the empty view.
        menu(page, 2);
        // Select all counts 10, the server total left after the two deletions.
        page.getView().findViewById(R.id.message_select_all).performClick();
        assertEquals(10, presenter.getCheckedCount());
        page.getView().findViewById(R.id.message_delete_checked).performClick();
        // With no messages left, the empty view shows and the list is GONE rather than just
        // invisible.
        MainScreen.waitFor(() -> page.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
