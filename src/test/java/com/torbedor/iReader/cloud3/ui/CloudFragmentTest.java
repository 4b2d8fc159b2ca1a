/*
 * Drives the cloud shelf screen end to end under Robolectric. Each test signs in a new user, goes
 * from the launcher to the main screen's Mine tab and opens the cloud shelf, then waits until the
 * books tab holds five books from the shared server. Helpers read the adapters of the view pager's
 * three pages (books, albums, reservations) as lists of names. They also lay rows out at a fixed
 * size so they can be clicked, and they drive the toolbar menu and the sort dialog by searching
 * the view tree. waitFor and idle advance the main looper between checks, so UI work posted there
 * runs while the test waits on it.
 */
package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;

/** The cloud shelf from the Mine tab's "my books", signed in: its tabs, search, filter and sort, edit, download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudFragmentTest {
    /**
     * Shared server; the delete test reads the signed-in user's cloud list from it to confirm the
     * removal.
     */
    private StandInServer server;
    /**
     * Both are set by openCloudShelf, so every test must call it before using them.
     */
    private ActivityBookShelf shelf;
    private CloudFragment cloud;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        // The app's required permissions are granted before any activity starts, so startup
        // proceeds as if the user had already allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // A returning user: the first start's book selection is behind them.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
    }

    /**
     * Polls up to 500 times. Each round moves the main looper's clock 20 ms and sleeps 10 ms of
     * real time, so the wait is bounded by 10 s of looper time. If the condition is true on the
     * third check, only two rounds run. The closing assert fails the test when the condition never
     * became true.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Moves the main looper's clock 500 ms, so every task posted with a delay inside that window
     * runs before the test goes on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A new user signed in as a login does: each test has its own cloud shelf on the server. */
    static String signIn() {
        // nanoTime makes each user name distinct, so each test gets its own shelf on the server
        // instead of one an earlier test changed.
        String user = "cloud" + System.nanoTime();
        Account.getInstance().saveLoginData("k" + user, "token", "", user, "1", "读者", "", "");
        return user;
    }

    /** From the launcher to the main screen's Mine tab. */
    static ActivityBookShelf openMineTab() throws Exception {
        // Built like a launcher intent, so WelcomeActivity takes the same path as a tap on the app
        // icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Robolectric does not start the next activity by itself. The test waits for the welcome
        // screen to ask for it, then builds ActivityBookShelf from that same intent.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        shelf.getTabView(ActivityBookShelf.TAB_MINE).performClick();
        idle();
        return shelf;
    }

    /**
     * Draws the view into an ARGB bitmap of its current size and writes it as a PNG under
     * target/cloud. The view must already be laid out, because createBitmap rejects a width or
     * height of zero. The class's NATIVE graphics mode makes the drawing produce real pixels.
     */
    static void screenshot(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/cloud").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/cloud/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The user is signed in before the main screen is built, so the Mine tab opens in its
     * signed-in state and the my-books item leads to the cloud fragment, which must be the top
     * cover fragment.
     */
    private void openCloudShelf() throws Exception {
        signIn();
        shelf = openMineTab();
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();
        idle();
        BaseFragment top = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof CloudFragment);
        cloud = (CloudFragment) top;
        // The other tests count on the books tab already holding all five books; row positions 0
        // to 3 refer to this list.
        waitFor(() -> names(0).size() == 5);
    }

    /**
     * Takes the pager's child at the tab index and finds its list, which assumes the pager's
     * children are in tab order and all three pages are attached.
     */
    private ListView list(int tab) {
        return (ListView) ((android.view.ViewGroup) cloud.getView().findViewById(R.id.cart_down_view_pager))
                .getChildAt(tab).findViewById(R.id.list);
    }

    private List<String> names(int tab) {
        List<String> names = new ArrayList<>();
        ListView list = list(tab);
        // A hidden list counts as empty, so a waitFor on the size keeps polling while a page is
        // still loading or showing something else.
        if (list.getVisibility() != View.VISIBLE) {
            return names;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Adapter items that are not CloudAlbumItem are skipped, so only book names are
            // compared.
            if (item instanceof CloudAlbumItem) {
                names.add(((CloudAlbumItem) item).getBookName());
            }
        }
        return names;
    }

    private View row(int tab, int position) {
        ListView list = list(tab);
        // A list that has not been laid out has no child views. Measuring and laying it out at 720
        // by 1200 px creates the rows that fit, and adding the header count makes position 0 the
        // first book's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.getChildAt(position + list.getHeaderViewsCount());
    }

    private void menu(int itemId) {
        // Finds the item in the toolbar's menu and passes it straight to the fragment's handler,
        // the same call a tap on the toolbar would make.
        cloud.onToolMenuItemClick(((com.torbedor.iReader.toolbar.ZYToolbar) cloud.getView().findViewById(R.id.public_top))
                .getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void tabsLoadAndFilterSortAndSearch() throws Exception {
        openCloudShelf();
        // Books newest first; the albums and the reservations, with the server's tip over them.
        assertEquals(List.of("春江花月夜", "山居笔记", "边城", "呐喊", "朝花夕拾"), names(0));
        waitFor(() -> names(1).size() == 3 && names(2).size() == 2);
        assertEquals(List.of("百家讲坛·三国", "唐诗三百首精讲", "安徒生童话"), names(1));
        assertEquals("预约的书上架后会第一时间通知你",
                ((TextView) cloud.getView().findViewById(R.id.header_text)).getText().toString());
        screenshot(shelf.getWindow().getDecorView(), "CloudShelf");

        // The books tab's filter: the unbought ones.
        menu(R.id.menu_cloud_sort_id);
        // Option 2 of the dialog is the filter that leaves only the unbought books, per the test's
        // own comment.
        cloudSortOption(2);
        waitFor(() -> names(0).equals(List.of("边城", "呐喊")));

        // The albums tab sorted by name instead of time.
        ((android.support.v4.view.ViewPager) cloud.getView().findViewById(R.id.cart_down_view_pager)).setCurrentItem(1);
        idle();
        menu(R.id.menu_cloud_sort_id);
        cloudSortOption(1);
        waitFor(() -> names(1).equals(List.of("唐诗三百首精讲", "安徒生童话", "百家讲坛·三国")));

        // The reservations on sale.
        ((android.support.v4.view.ViewPager) cloud.getView().findViewById(R.id.cart_down_view_pager)).setCurrentItem(2);
        idle();
        menu(R.id.menu_cloud_sort_id);
        cloudSortOption(1);
        waitFor(() -> names(2).equals(List.of("三体·新篇")));

        // Search by a word: the books tab with its filter back to all.
        ((android.support.v4.view.ViewPager) cloud.getView().findViewById(R.id.cart_down_view_pager)).setCurrentItem(0);
        idle();
        menu(R.id.menu_cloud_sort_id);
        // Option 0 puts the filter back to all books, so the search below runs over all five
        // books.
        cloudSortOption(0);
        waitFor(() -> names(0).size() == 5);
        menu(R.id.menu_cloud_search_id);
        EditText search = (EditText) cloud.getView().findViewById(R.id.search_edit_id);
        // Setting the text is enough to run the search; no key or button is pressed.
        search.setText("鲁迅");
        waitFor(() -> names(0).equals(List.of("呐喊", "朝花夕拾")));

        // No result: the search plug-in's page, with the word.
        search.setText("红楼梦");
        // The no-result layout sits beside the list in the same page container, so the test
        // searches the list's parent for it.
        View container = (View) list(0).getParent();
        waitFor(() -> container.findViewById(R.id.llNotResult_search).isShown());
        container.findViewById(R.id.bt_search_to_bookcity).performClick();
        idle();
        BaseFragment top = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof LoadPluginFragment);
        // The word typed in the search box reaches the plug-in page through its fragment
        // arguments.
        assertEquals("红楼梦", top.getArguments().getString("keyWord"));

        // Back from the plug-in page, back once more closes the search: all the books again.
        shelf.onBackPressed();
        idle();
        // The first back press closes the plug-in page and the second closes the search. The books
        // tab then refills to five, and the cloud fragment is on top again.
        shelf.onBackPressed();
        waitFor(() -> names(0).size() == 5);
        assertTrue(cloud == shelf.getCoverFragmentManager().getTopFragment());
    }

    /**
     * Clicks the option at the given index in the most recently shown dialog, then idles so the
     * new filter or sort takes effect.
     */
    private void cloudSortOption(int index) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        android.view.ViewGroup content = (android.view.ViewGroup) findMenu(dialog.getWindow().getDecorView());
        content.getChildAt(index).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first LinearLayout with more than one child whose first
     * child is a TextView; the test treats that layout as the dialog's list of options.
     */
    private static View findMenu(View v) {
        if (v instanceof android.widget.LinearLayout && ((android.widget.LinearLayout) v).getChildCount() > 1
                && ((android.widget.LinearLayout) v).getChildAt(0) instanceof TextView) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findMenu(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void selectedBooksGoOnTheShelfOrLeaveTheCloud() throws Exception {
        openCloudShelf();
        // The user name is kept so the server's copy of this user's shelf can be checked after the
        // delete.
        String user = Account.getInstance().getUserName();
        // Long press selects the first book and shows the edit bars; a tap adds the third.
        row(0, 0).performLongClick();
        idle();
        row(0, 2).performClick();
        idle();
        View join = cloud.getView().findViewById(R.id.cloud_bottom_join);
        assertTrue(join.isEnabled());
        join.performClick();
        idle();
        BookItem spring = DBAdapter.getInstance().queryBookIDWithoutPath(101, null);
        assertNotNull(spring);
        assertEquals("春江花月夜", spring.mName);
        assertNotNull(DBAdapter.getInstance().queryBookIDWithoutPath(103, null));
        assertNull(DBAdapter.getInstance().queryBookIDWithoutPath(102, null));
        // Once the books have been added, edit mode ends and the bottom bar with the add button
        // leaves the view.
        waitFor(() -> cloud.getView().findViewById(R.id.cloud_bottom_join) == null);

        // Select two and delete them from the cloud: the server's list and the tab lose them.
        row(0, 1).performLongClick();
        idle();
        row(0, 3).performClick();
        idle();
        cloud.getView().findViewById(R.id.cloud_bottom_delete).performClick();
        waitFor(() -> names(0).equals(List.of("春江花月夜", "边城", "朝花夕拾")));
        assertEquals(3, server.cloud.shelf(user).books.size());
    }

    @Test
    public void aBookNotOnTheDeviceDownloadsAndOpensInTheReader() throws Exception {
        openCloudShelf();
        // Row 2 is book 103. It is not on the device yet, so its status button reads download, and
        // tapping it downloads the book and opens it in the TXT reader.
        View status = row(0, 2).findViewById(R.id.cloud_item_status);
        assertEquals("下载", ((TextView) status).getText().toString());
        status.performClick();
        waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), intent.getComponent().getClassName());
        String path = intent.getStringExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH);
        assertTrue(FILE.isExist(path));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains("由四川过湖南去"));
        BookItem onShelf = DBAdapter.getInstance().queryBookIDWithoutPath(103, null);
        // The shelf entry for book 103 now points at the downloaded file and records one chapter.
        // After the download the row's status reads read.
        assertEquals(path, onShelf.mFile);
        assertEquals(1, onShelf.mChapterCount);
        assertEquals("阅读", ((TextView) row(0, 2).findViewById(R.id.cloud_item_status)).getText().toString());
    }
}
