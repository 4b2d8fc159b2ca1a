/*
 * Drives the store tab of ActivityBookShelf against the shared StandInServer and checks which
 * channel tabs appear and which URL the current channel page loaded. The helpers read results back
 * from the view tree. pageUrl goes from the store fragment to the pager adapter's current
 * WebFragment, tabs collects the strip's labels, openTop and back push and pop cover fragments
 * while idling the main looper, and touch builds grid touch events. The second test edits the
 * channels in ChannelManagerFragment, clears the manager singleton and opens a new activity to
 * check that the order was saved.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelListManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The store tab's channels and pages, its entries, and the channel manager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookLibraryFragmentTest {

    /**
     * Returns the URL the current channel page last loaded, according to the Robolectric WebView
     * shadow.
     */
    private static String pageUrl(ActivityBookShelf shelf) {
        // Finds the store fragment by the tag that equals its class name; if it was added under
        // another tag this returns null and the next line throws.
        BookLibraryFragment store = (BookLibraryFragment) shelf.getSupportFragmentManager()
                .findFragmentByTag(BookLibraryFragment.class.getName());
        // getCurrentFragment is the pager's selected page, so after a tab click the looper must be
        // idled first or the previous channel's page is read.
        BaseFragment page = ((com.torbedor.iReader.ui.adapter.ChannelPagerAdapter)
                ((ViewPager) store.getView().findViewById(R.id.channel_viewpager)).getAdapter()).getCurrentFragment();
        // The cast assumes every channel page is a WebFragment; any other page type fails here
        // with a ClassCastException.
        return shadowOf(((WebFragment) page).getWebView()).getLastLoadedUrl();
    }

    /**
     * Lists the tab labels of the channel strip in their on-screen order.
     */
    private static List<String> tabs(ActivityBookShelf shelf) {
        SlidingCenterTabStrip strip = (SlidingCenterTabStrip) shelf.findViewById(R.id.channel_strip);
        List<String> names = new ArrayList<>();
        // The loop ends at the first index for which getTabView returns null, so the list holds
        // every tab from 0 up to the first gap.
        for (int i = 0; strip.getTabView(i) != null; i++) {
            names.add(((android.widget.TextView) strip.getTabView(i)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the view with the given id and returns whatever page is then on top of the cover
     * fragment manager, or null if nothing opened.
     */
    private static BaseFragment openTop(ActivityBookShelf shelf, int id) {
        shelf.findViewById(id).performClick();
        // The click only posts the fragment transaction, so the top fragment is read after
        // MainScreen.idle.
        MainScreen.idle();
        return shelf.getCoverFragmentManager().getTopFragment();
    }

    /**
     * Pops the top page the same way the system back key would.
     */
    private static void back(ActivityBookShelf shelf) {
        shelf.onBackPressed();
        // Lets 500 ms of main-looper time run, so the page is removed before the next entry on the
        // store screen is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sends one touch event to view at the centre of the child at, in coordinates relative to
     * view.
     */
    private static void touch(View view, int action, View at) {
        int[] grid = new int[2];
        int[] item = new int[2];
        view.getLocationInWindow(grid);
        at.getLocationInWindow(item);
        // Both points are window coordinates, so their difference is at's offset inside view. For
        // example, a grid at (0, 100) and an item at (180, 220) that is 120 by 90 give x = 180 +
        // 60 = 240 and y = 120 + 45 = 165.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                item[0] - grid[0] + at.getWidth() / 2f, item[1] - grid[1] + at.getHeight() / 2f, 0);
        // Dispatches through the grid's own touch handling, the path a finger on the screen would
        // take.
        view.dispatchTouchEvent(e);
    }

    /**
     * Checks the four default tabs, a tab switch, the category and search entries and the scan
     * button for a user who is not signed in.
     */
    @Test
    public void storeTabShowsChannelsPagesAndOpensItsEntries() throws Exception {
        StandInServer server = StandInServer.startShared();
        MainScreen.grantPermissions();
        // The empty name and key contrast with the second test, which signs in through
        // MainScreen.signIn.
        com.torbedor.iReader.account.Account.getInstance().updateUser("", "");
        // Nulls the static sInstance field, so no ChannelListManager object kept from an earlier
        // test in this process is used for this screen.
        ReflectionHelpers.setStaticField(ChannelListManager.class, "sInstance", null);
        ActivityBookShelf shelf = MainScreen.open(ActivityBookShelf.TAB_STORE);
        // The tabs come from the server, so the test waits until all four are shown before it
        // reads them.
        MainScreen.waitFor(() -> tabs(shelf).size() == 4);
        assertEquals(List.of("精选", "男生", "女生", "出版"), tabs(shelf));
        // Every channel page shares this prefix and differs only in the id: choice for tab 0 and
        // girl for tab 2.
        String channelPage = server.getBaseUrl() + "/zytc/public/index.php?ca=Store.Channel&id=";
        assertEquals(channelPage + "choice", pageUrl(shelf));

        ((SlidingCenterTabStrip) shelf.findViewById(R.id.channel_strip)).getTabView(2).performClick();
        // Half a second of looper time lets the pager settle on page 2 and lets that page load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(channelPage + "girl", pageUrl(shelf));
        MainScreen.screenshot(shelf, "StoreTab");

        // The category entry opens a WebFragment on the cover manager, whose loaded URL is checked
        // next.
        BaseFragment category = openTop(shelf, R.id.tv_category);
        assertEquals(server.getBaseUrl() + "/zytc/public/index.php?ca=Store.Category",
                shadowOf(((WebFragment) category).getWebView()).getLastLoadedUrl());
        back(shelf);
        BaseFragment search = openTop(shelf, R.id.et_search_input_view);
        assertTrue(search.getArguments().getString("url").endsWith("pluginwebdiff_search/SearchFragment"));
        // The search page is opened with the plug-in search page URL and a from argument of 2.
        assertEquals(2, search.getArguments().getInt("from"));
        back(shelf);
        // The scan button opens no page, so only a plain idle is needed before the toast is read.
        shelf.findViewById(R.id.iv_search_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shelf.getString(R.string.capture_not_recognized), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reorders, removes and adds channels as a signed-in user, selects one and checks that the new
     * order survives a new activity.
     */
    @Test
    public void channelManagerReordersMovesSelectsAndTheOrderStaysAfterARestart() throws Exception {
        StandInServer server = StandInServer.startShared();
        MainScreen.grantPermissions();
        String user = MainScreen.signIn();
        ReflectionHelpers.setStaticField(ChannelListManager.class, "sInstance", null);
        ActivityBookShelf shelf = MainScreen.open(ActivityBookShelf.TAB_STORE);
        MainScreen.waitFor(() -> tabs(shelf).size() == 4);
        // The manager page opens on the cover stack; the extra 500 ms lets its grids lay out,
        // because the children are located by their window positions.
        ChannelManagerFragment manager = (ChannelManagerFragment) openTop(shelf, R.id.iv_more_channel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Drag "男生" onto "出版": the others move up.
        GridView my = (GridView) shelf.findViewById(R.id.grid_my_channel);
        // Calls the long-click listener directly on child 1, as a long press would; the drag that
        // follows depends on it, and the grid stays in edit mode until tv_edit is clicked.
        my.getOnItemLongClickListener().onItemLongClick(my, my.getChildAt(1), 1, 1);
        // The press starts on child 1 and the move and release land on child 3, so the move
        // reaches the centre of the drop slot.
        touch(my, MotionEvent.ACTION_DOWN, my.getChildAt(1));
        touch(my, MotionEvent.ACTION_MOVE, my.getChildAt(3));
        touch(my, MotionEvent.ACTION_UP, my.getChildAt(3));
        MainScreen.idle();
        // A tap in edit mode moves "女生" from mine to more; a tap on "漫画" moves it to mine.
        my.performItemClick(my.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        GridView more = (GridView) shelf.findViewById(R.id.grid_add_channel);
        more.performItemClick(more.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Reads the saved list under the channel_my key from the singleton, not from the grid, so
        // the check covers what the manager stores.
        List<Channel> mine = ChannelListManager.getInstance().getChannelMap().get("channel_my");
        List<String> ids = new ArrayList<>();
        for (Channel c : mine) {
            ids.add(c.id);
        }
        // Worked order: choice, boy, girl, publish becomes choice, girl, publish, boy after the
        // drag, then choice, publish, boy once girl is tapped away, and comic is added at the end.
        assertEquals(List.of("choice", "publish", "boy", "comic"), ids);
        MainScreen.screenshot(shelf, "ChannelManager");

        // Leaving edit mode, a tap on "漫画" selects it and closes the manager.
        shelf.findViewById(R.id.tv_edit).performClick();
        my.performItemClick(my.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A null top fragment shows that selecting the channel closed the manager page.
        assertEquals(null, shelf.getCoverFragmentManager().getTopFragment());
        assertEquals(List.of("精选", "出版", "男生", "漫画"), tabs(shelf));
        assertTrue(pageUrl(shelf).endsWith("id=comic"));

        // A new start of the app reads the saved order back.
        ReflectionHelpers.setStaticField(ChannelListManager.class, "sInstance", null);
        // After the singleton is cleared, the new activity must rebuild the tabs from the saved
        // order; there is no waitFor here, so the four tabs have to be present as soon as open
        // returns.
        ActivityBookShelf again = MainScreen.open(ActivityBookShelf.TAB_STORE);
        assertEquals(List.of("精选", "出版", "男生", "漫画"), tabs(again));
    }
}
