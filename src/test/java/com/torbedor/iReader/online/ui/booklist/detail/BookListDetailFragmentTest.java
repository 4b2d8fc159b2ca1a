package com.torbedor.iReader.online.ui.booklist.detail;

import static com.torbedor.iReader.online.ui.booklist.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListComment;
import com.torbedor.iReader.online.ui.booklist.Screens;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.vellelor.iReader.shiguang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** A book list's detail through the page router: its books with more on scrolling, like, collect, share and comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookListDetailFragmentTest {
    private ActivityBookShelf shelf;

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shelf = Screens.start();
    }

    /** The detail as a store page's link opens it: its page URL through the page router. */
    static BookListDetailFragment openDetail(ActivityBookShelf shelf, String id) throws Exception {
        Bundle args = new Bundle();
        args.putString("bookListId", id);
        // Asserts that the router accepted the page URL. The idle then lets the fragment be added
        // before it is read as the top fragment.
        assertTrue(PluginRely.startActivityOrFragment(shelf, "page://main/BookListDetailFragment", args));
        shadowOf(Looper.getMainLooper()).idle();
        BookListDetailFragment f = (BookListDetailFragment) shelf.getCoverFragmentManager().getTopFragment();
        // Returns only after the server's detail has filled in the list's name.
        waitFor(() -> f.getDetail() != null && f.getDetail().mBeanUpdate.mName != null);
        return f;
    }

    /**
     * Drains the recorded starts-for-result and skips any that target the shelf; the skipped ones
     * are consumed. An intent with no component is returned as is. When none is left, the plain
     * next started activity is taken, which may be null.
     */
    static Intent nextStarted(Activity a) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (i.intent.getComponent() == null || !i.intent.getComponent().getClassName().endsWith("ActivityBookShelf")) {
                return i.intent;
            }
        }
        Intent plain = shadowOf(a).getNextStartedActivity();
        return plain;
    }

    @Test
    public void showsTheListLoadsMoreLikesCollectsSharesAndCountsComments() throws Exception {
        Account.getInstance().updateUser("reader_a", "1");
        BookListDetailFragment f = openDetail(shelf, "1001");
        ListView list = (ListView) f.getView().findViewById(R.id.listView_lv);
        // The adapter is expected to count more than the 10 books of the first page.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
        assertEquals("中文经典书单", f.getDetail().mBeanUpdate.mName);
        assertEquals(10, f.getDetail().mDetailBookList.size());
        Screens.screenshot(shelf, "BookListDetail");

        // Scrolling to the end brings the next pages, 25 books in all.
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < 40; n++) {
                list.scrollListBy(400);
                shadowOf(Looper.getMainLooper()).idle();
            }
            int before = f.getDetail().mDetailBookList.size();
            // (the list keeps being scrolled while the page loads, as a reader's finger would)
            waitFor(() -> {
                list.scrollListBy(400);
                // Testing for 25 as well lets a round end when the list is already complete and
                // nothing more arrives.
                return f.getDetail().mDetailBookList.size() > before || f.getDetail().mDetailBookList.size() == 25;
            });
        }
        assertEquals(25, f.getDetail().mDetailBookList.size());

        TextView like = (TextView) f.getView().findViewById(R.id.booklist_like_num_tv);
        like.performClick();
        waitFor(() -> "赞 1".equals(like.getText().toString()));

        TextView collect = (TextView) f.getView().findViewById(R.id.booklist_collect_num_tv);
        collect.performClick();
        waitFor(() -> "收藏 1".equals(collect.getText().toString()));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // A pause before the second collect tap, which is expected to undo the first and bring the
        // count back to 0.
        Thread.sleep(850);
        collect.performClick();
        waitFor(() -> "收藏 0".equals(collect.getText().toString()));

        f.getView().findViewById(R.id.booklist_share_num_tv).performClick();
        Intent share = nextStarted(shelf);
        // The share opens a chooser, and the intent being shared is inside it under EXTRA_INTENT.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("/booklist/share?bid=1001&id=1001&act=share"));

        // The comments: one written there comes back as the count.
        TextView comments = (TextView) f.getView().findViewById(R.id.booklist_comment_num_tv);
        assertEquals("评论 0", comments.getText().toString());
        comments.performClick();
        Intent open = nextStarted(shelf);
        ActivityBookListComment c = Robolectric.buildActivity(ActivityBookListComment.class, open).setup().get();
        ZyEditText edit = c.findViewById(R.id.booklist_comment_et);
        edit.append("值得收藏");
        Thread.sleep(510);
        c.findViewById(R.id.zyeditor_tv_submit_fullscreen).performClick();
        // The comment screen's result carries the new count under commentCount. That result is
        // passed to the shelf by hand, as the page started the comment screen from there.
        waitFor(() -> shadowOf(c).getResultIntent() != null && shadowOf(c).getResultIntent().getIntExtra("commentCount", 0) == 1);
        shadowOf(shelf).receiveResult(open, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor(() -> "评论 1".equals(comments.getText().toString()));

        // A list that the server doesn't know (31222) gives no detail: no empty shell.
        Bundle unknownId = new Bundle();
        unknownId.putString("bookListId", "9999");
        // The router's return value is not asserted here; the top fragment is read after the idle.
        PluginRely.startActivityOrFragment(shelf, "page://main/BookListDetailFragment", unknownId);
        shadowOf(Looper.getMainLooper()).idle();
        BookListDetailFragment unknown = (BookListDetailFragment) shelf.getCoverFragmentManager().getTopFragment();
        // Waits for the loading spinner to go, then checks there is no detail and that no label
        // shows the text null.
        waitFor(() -> unknown.getView().findViewById(R.id.loading_progressBar).getVisibility() != android.view.View.VISIBLE);
        Screens.screenshot(shelf, "BookListDetail-unknown");
        assertNull(unknown.getDetail());
        TextView level = (TextView) unknown.getView().findViewById(R.id.booklist_user_level_tv);
        TextView tag = (TextView) unknown.getView().findViewById(R.id.booklist_tag_tv);
        assertTrue(!level.getText().toString().contains("null") && !tag.getText().toString().contains("null"));
    }
}
