/*
 * Robolectric tests that drive the bookshelf screen the way a user reaches it: from the launcher
 * intent, through WelcomeActivity, to the ActivityBookShelf it starts. Books, folders and settings
 * are written straight through DBAdapter and SPHelper before the screen opens. Each test then
 * checks grid contents, reader launches, edit mode, folder moves and renames, the new-chapter
 * check and the top banner. The static helpers are shared by every test: addBook seeds data,
 * startShelf and openShelf launch, find, grid and cell locate views, and idle and waitFor advance
 * the main looper. setUp must run first, and tearDown closes the DBAdapter singleton after each
 * test.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;

import ct.PermissionChecker;

import org.junit.After;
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

/** The shelf tab, from the launcher to the main screen's first tab, on books put in by DBAdapter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookShelfFragmentTest {
    /**
     * The shared server returned by startShared; tests use its shelf to add chapters and its
     * tracking to read the events the app sends.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so anything the welcome or shelf screens request
        // during launch already has the shared server to reach.
        server = StandInServer.startShared();
        // Granted before WelcomeActivity is built, so every launch in these tests starts with
        // PermissionChecker.REQUIRED_PERMISSIONS already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // A returning user: the first start's book selection is behind them (the version is read
        // as the start reads it, so that the first test of the run sees it too).
        com.torbedor.iReader.app.Device.init();
        // tappingTheShelfTabAgainChecksForNewChapters overwrites this key with an empty string to
        // get a first start instead.
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("iReader_version", com.torbedor.iReader.app.Device.APP_UPDATE_VERSION);
    }

    @After
    public void tearDown() {
        // DBAdapter is a singleton, so its database is closed after every test rather than held
        // into the next one.
        DBAdapter.getInstance().close();
    }

    /** A real small .txt book under the app's files dir, put on the shelf as the app's screens do. */
    static BookItem addBook(String name, int bookId) throws Exception {
        // The file sits under the application's files dir, in a "books" subfolder named after the
        // book.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + name + ".txt");
        file.getParentFile().mkdirs();
        // The text is one heading line and one body line containing the book's name, encoded as
        // UTF-8.
        Files.write(file.toPath(), ("第一章\n" + name + "的正文。\n").getBytes(StandardCharsets.UTF_8));
        BookItem item = new BookItem();
        item.mName = name;
        item.mFile = file.getAbsolutePath();
        // Books of type 1 are the ones shelfListsTheBooksInOrderAndOpensOne expects to open in
        // Activity_BookBrowser_TXT.
        item.mType = 1;
        // Tests pass 0 when the id does not matter; 11001 is the id the banner test later expects
        // in a tracking event.
        item.mBookID = bookId;
        // The item is returned so tests can compare its mFile with what the database and the
        // launched reader report.
        DBAdapter.getInstance().insertBook(item);
        return item;
    }

    static void idle() {
        // 600 ms of main-looper time runs the UI work posted or delayed by one action; tap, click
        // and longPress all call this after acting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Polls the condition up to 500 times. Each round advances the main looper 10 ms and also
     * sleeps 10 ms of real time, so work on other threads, such as network calls, can finish. The
     * condition is evaluated once more after the loop, and assertTrue fails the test if it is
     * still false after about 5 s.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Launcher → welcome → main screen, whose first tab is the shelf. */
    static ActivityBookShelf openShelf() throws Exception {
        // startShelf runs the activity through setup; the extra idle lets work posted during
        // creation run before the test reads views.
        ActivityBookShelf shelf = startShelf().get();
        idle();
        return shelf;
    }

    /**
     * Returns the controller rather than the activity, so
     * tappingTheShelfTabAgainChecksForNewChapters can pause and resume the shelf. The shelf is
     * built from the exact intent WelcomeActivity started, so any extras it adds reach the shelf.
     */
    static org.robolectric.android.controller.ActivityController<ActivityBookShelf> startShelf() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
        // next line still returns it.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActivityBookShelf.class, shadowOf(welcome).getNextStartedActivity()).setup();
    }

    /**
     * Depth-first, with the root added before its children, so the list follows the view tree's
     * pre-order. The caller's list is filled and returned, which allows one-line calls with a new
     * ArrayList.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /**
     * Returns the first grid in pre-order that is not a ViewGridFolder, or null if there is none.
     * Skipping folder grids keeps an open folder's grid from being taken for the shelf.
     */
    static ViewGridBookShelf grid(ActivityBookShelf shelf) {
        for (ViewGridBookShelf grid : find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class, new ArrayList<>())) {
            if (!(grid instanceof ViewGridFolder)) {
                return grid;
            }
        }
        return null;
    }

    static BookImageView cell(ViewGridBookShelf grid, int position) {
        // An AdapterView's children are only its visible rows, so the adapter position is shifted
        // by the first visible position. For example, position 2 with first visible position 0 is
        // child 2, but with first visible position 1 it is child 1.
        return (BookImageView) grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /**
     * The decor must already be laid out, because Bitmap.createBitmap rejects a zero width or
     * height. The class-level NATIVE graphics mode is what makes the drawn pixels real. Files go
     * to target/start/<name>.png.
     */
    static void screenshot(ActivityBookShelf activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/start").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shelfListsTheBooksInOrderAndOpensOne() throws Exception {
        addBook("三体", 11001);
        addBook("活着", 11003);
        BookItem local = addBook("我的笔记", 0);
        // These progress fields are stored by updateBook. The cell is expected to show 35 for a
        // read percent of 0.35, while an untouched book shows the unread label.
        local.mReadPosition = "0,120";
        local.mReadPercent = 0.35f;
        DBAdapter.getInstance().updateBook(local);

        ActivityBookShelf shelf = openShelf();
        ViewGridBookShelf grid = grid(shelf);
        assertNotNull(grid);
        // Three books are listed in the order they were inserted, with the one with no id last.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("三体", cell(grid, 0).getNameText().toString());
        assertEquals("活着", cell(grid, 1).getNameText().toString());
        assertEquals("我的笔记", cell(grid, 2).getNameText().toString());
        assertEquals("未读", cell(grid, 0).getProgressText().toString());
        assertEquals("已读35%", cell(grid, 2).getProgressText().toString());
        screenshot(shelf, "shelf");

        // performItemClick's third argument is the row id; these tests pass the position as the
        // id.
        grid.performItemClick(cell(grid, 2), 2, 2);
        idle();
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Activity_BookBrowser_TXT.class.getName(), started.getComponent().getClassName());
        // The reader receives the book's absolute file path under KEY_BOOK_PATH.
        assertEquals(local.mFile, started.getStringExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH));
    }

    @Test
    public void aComicOpensInTheComicReaderAndItsMenuOverThePage() throws Exception {
        BookItem comic = new BookItem();
        comic.mBookID = 9001;
        comic.mName = "山海奇谈";
        // mFile is a random UUID, not a file written to disk. The test still expects the comic
        // reader to show a page bitmap, which the waitFor below polls for.
        comic.mFile = java.util.UUID.randomUUID().toString();
        // Type 5, unlike the type 1 used by addBook, leads to ActivityCartoon.
        comic.mType = 5;
        DBAdapter.getInstance().insertBook(comic);

        ActivityBookShelf shelf = openShelf();
        tap(grid(shelf), 0);
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActivityCartoon.class.getName(), started.getComponent().getClassName());
        // The reader is built from the very intent the shelf started, so it gets the shelf's
        // extras.
        ActivityCartoon cartoon = Robolectric.buildActivity(ActivityCartoon.class, started).setup().get();
        waitFor(() -> ((ImageView) cartoon.findViewById(com.vellelor.iReader.shiguang.R.id.cartoon_page_iv)).getDrawable() instanceof BitmapDrawable);
        assertEquals("第1话 出发  第1/3页",
                ((TextView) cartoon.findViewById(com.vellelor.iReader.shiguang.R.id.cartoon_page_tv)).getText().toString());
        cartoon.findViewById(com.vellelor.iReader.shiguang.R.id.cartoon_menu_zone).performClick();
        idle();
        // MENU_ID names the menu window in the reader's window control; the test expects a shown
        // WindowCartoonRead.
        View menu = cartoon.getWindowControl().getWindow(ActivityCartoon.MENU_ID);
        assertTrue(menu instanceof WindowCartoonRead && menu.isShown());
    }

    static BookShelfFragment fragment(ActivityBookShelf shelf) {
        // Found by a tag equal to the fragment's class name; this returns null if the activity
        // adds the fragment under any other tag.
        return (BookShelfFragment) shelf.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getName());
    }

    static void longPress(ViewGridBookShelf grid, int position) {
        // Calls the listener directly instead of sending touch events, so no long-press timeout is
        // involved; the position doubles as the row id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position);
        idle();
    }

    static void tap(ViewGridBookShelf grid, int position) {
        grid.performItemClick(cell(grid, position), position, position);
        idle();
    }

    static void click(ActivityBookShelf shelf, int id) {
        View view = shelf.getWindow().getDecorView().findViewById(id);
        // Asserting first makes a missing button fail as an assertion rather than as a
        // NullPointerException.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    static String text(ActivityBookShelf shelf, int id) {
        // Throws NullPointerException if no view in the decor has the id.
        return ((android.widget.TextView) shelf.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    @Test
    public void editModeSelectsSelectsAllDeletesAndLeaves() throws Exception {
        addBook("一", 0);
        addBook("二", 0);
        addBook("三", 0);
        BookItem kept = addBook("四", 0);
        ActivityBookShelf shelf = openShelf();
        ViewGridBookShelf grid = grid(shelf);

        // A long press both switches the fragment to Edit_Normal and checks the pressed cell.
        longPress(grid, 0);
        assertEquals(BookShelfFragment.ShelfMode.Edit_Normal, fragment(shelf).shelfMode);
        assertTrue(cell(grid, 0).isChecked());
        assertFalse(cell(grid, 1).isChecked());
        // In edit mode a tap toggles a book's check instead of opening it; the assertion below
        // confirms that no activity started and that nothing was removed.
        tap(grid, 1);
        assertTrue(cell(grid, 1).isChecked());
        // The delete button's label counts the checked books: two after the long press and this
        // tap.
        assertEquals("删除(2)", text(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_delete));
        assertTrue(grid.getAdapter().getCount() == 4 && shadowOf(shelf).getNextStartedActivity() == null);

        click(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_select_all);
        assertEquals("删除(4)", text(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_delete));
        // Once everything is checked, the select-all button's label switches to the unselect-all
        // wording.
        assertEquals("取消全选", text(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_select_all));
        screenshot(shelf, "shelf-edit");
        // Unchecking one book leaves 3 of 4 checked, so the button falls back to its select-all
        // label.
        tap(grid, 3);
        assertEquals("全选", text(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_select_all));

        // The three checked books are deleted, leaving only the fourth, kept. The shelf then
        // leaves edit mode and removes its edit bar.
        click(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_delete);
        assertEquals(1, DBAdapter.getInstance().queryALLBook().size());
        assertEquals(kept.mFile, DBAdapter.getInstance().queryALLBook().get(0).mFile);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(BookShelfFragment.ShelfMode.Normal, fragment(shelf).shelfMode);
        assertNull(shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_edit_delete));

        // Edit mode again, left with "完成": nothing is deleted.
        longPress(grid, 0);
        assertTrue(cell(grid, 0).isChecked());
        // Done clears the checks and leaves edit mode without deleting anything.
        click(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_done);
        assertEquals(BookShelfFragment.ShelfMode.Normal, fragment(shelf).shelfMode);
        assertFalse(cell(grid, 0).isChecked());
        assertNull(shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_edit_done));
        assertEquals(1, DBAdapter.getInstance().queryALLBook().size());

        // Back leaves edit mode, not the app.
        longPress(grid, 0);
        // While in edit mode, back only returns to Normal and the activity keeps running.
        shelf.onBackPressed();
        idle();
        assertEquals(BookShelfFragment.ShelfMode.Normal, fragment(shelf).shelfMode);
        assertFalse(shelf.isFinishing());
    }

    @Test
    public void movesBooksIntoANewFolderOpensAndRenamesIt() throws Exception {
        BookItem a = addBook("甲", 0);
        BookItem b = addBook("乙", 0);
        addBook("丙", 0);
        ActivityBookShelf shelf = openShelf();
        ViewGridBookShelf grid = grid(shelf);
        BookShelfFragment fragment = fragment(shelf);

        // Two books selected, moved: with no folder yet, the new-folder dialog opens by itself.
        longPress(grid, 0);
        tap(grid, 1);
        click(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_move);
        // The move button opens the fragment's new-folder dialog, because no folder exists yet.
        assertTrue(fragment.dialog != null && fragment.dialog.isShowing());
        android.widget.EditText name = (android.widget.EditText) fragment.dialog.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_add_folder_name);
        name.setText("武侠小说");
        fragment.dialog.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_add_folder_ok).performClick();
        idle();
        // Confirming creates the class and moves both checked books into it, then returns the
        // shelf to Normal mode.
        assertEquals(java.util.Arrays.asList("武侠小说"), DBAdapter.getInstance().queryShelfItemAllClass());
        assertEquals(2, DBAdapter.getInstance().queryBooksByClass("武侠小说").size());
        assertEquals(BookShelfFragment.ShelfMode.Normal, fragment.shelfMode);

        // The shelf: the book left, then the folder with its two books.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("丙", cell(grid, 0).getNameText().toString());
        assertTrue(cell(grid, 1).isFolder());
        assertEquals("武侠小说", cell(grid, 1).getNameText().toString());
        assertEquals("2本", cell(grid, 1).getProgressText().toString());

        // Open it: its books in the folder's grid.
        tap(grid, 1);
        assertEquals("武侠小说", text(shelf, com.vellelor.iReader.shiguang.R.id.tv_folder_name));
        ViewGridFolder folder = find(shelf.getWindow().getDecorView(), ViewGridFolder.class, new ArrayList<>()).get(0);
        assertEquals(2, folder.getAdapter().getCount());
        screenshot(shelf, "shelf-folder");

        // Rename: a taken name is refused with the code's message; a long one is cut to 10 characters.
        DBAdapter.getInstance().insertClass("言情");
        android.widget.EditText edit = (android.widget.EditText) shelf.getWindow().getDecorView()
                .findViewById(com.vellelor.iReader.shiguang.R.id.etv_folder_name);
        for (String taken : new String[]{"言情", "书架", "未分类"}) {
            // Each attempt clicks the folder title to bring the name editor back.
            click(shelf, com.vellelor.iReader.shiguang.R.id.tv_folder_name);
            edit.setText(taken);
            // Sending IME_ACTION_DONE is what commits the edit.
            edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            idle();
            assertEquals("分类名已存在", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(DBAdapter.getInstance().queryShelfItemAllClass().contains("武侠小说"));
        }
        click(shelf, com.vellelor.iReader.shiguang.R.id.tv_folder_name);
        edit.setText("金庸古龙梁羽生温瑞安黄易合集");
        // The typed name has 14 characters and the field already holds only 10 before any commit,
        // so the cut is made by the field itself.
        assertEquals(10, edit.getText().length());
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("金庸古龙梁羽生温瑞安", text(shelf, com.vellelor.iReader.shiguang.R.id.tv_folder_name));
        assertTrue(DBAdapter.getInstance().queryShelfItemAllClass().contains("金庸古龙梁羽生温瑞安"));
        assertEquals(2, DBAdapter.getInstance().queryBooksByClass("金庸古龙梁羽生温瑞安").size());
        // Renaming also updates the stored class of each book in the folder.
        assertEquals("金庸古龙梁羽生温瑞安", DBAdapter.getInstance().queryBook(a.mFile).mClass);
        assertEquals("金庸古龙梁羽生温瑞安", DBAdapter.getInstance().queryBook(b.mFile).mClass);

        // Back closes the folder; back on the plain shelf leaves the app.
        shelf.onBackPressed();
        idle();
        assertTrue(find(shelf.getWindow().getDecorView(), ViewGridFolder.class, new ArrayList<>()).isEmpty());
        assertFalse(shelf.isFinishing());
        shelf.onBackPressed();
        assertTrue(shelf.isFinishing());
    }

    static void setNetType(int type) throws Exception {
        // Writes the private static network type by reflection; setInt takes null as the target
        // because the field is static.
        java.lang.reflect.Field f = com.torbedor.iReader.app.Device.class.getDeclaredField("sNetType");
        f.setAccessible(true);
        f.setInt(null, type);
    }

    @Test
    public void tappingTheShelfTabAgainChecksForNewChapters() throws Exception {
        // A first start: the selection puts the server's books on the shelf, each with the chapters its file holds.
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("iReader_version", "");
        org.robolectric.android.controller.ActivityController<ActivityBookShelf> main = startShelf();
        ActivityBookShelf shelf = main.get();
        SelectBookActivity select = support.Screens.follow(shelf, SelectBookActivity.class);
        // Real time for the selection screen's background loading, which the looper idle alone
        // would not give.
        Thread.sleep(1500);
        idle();
        select.findViewById(com.vellelor.iReader.shiguang.R.id.btn_select).performClick();
        support.Screens.waitFor(() -> DBAdapter.getInstance().queryALLBook().size() == 3);
        // The shelf is taken through pause and resume before the grid is read, after which the
        // grid holds the three selected books.
        main.pause().resume();
        idle();
        ViewGridBookShelf grid = grid(shelf);
        assertEquals(3, grid.getAdapter().getCount());
        screenshot(shelf, "shelf-after-selection");

        // Offline: the toast, and no check.
        setNetType(com.torbedor.iReader.app.Device.NET_NONE);
        // Offline, a tap on the already selected shelf tab only shows the failure toast and adds
        // no refresh container.
        shelf.getTabView(ActivityBookShelf.TAB_SHELF).performClick();
        idle();
        assertEquals("网络不可用，检查更新失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_load_container));

        setNetType(com.torbedor.iReader.app.Device.NET_WIFI);
        shelf.getTabView(ActivityBookShelf.TAB_SHELF).performClick();
        // Online, the refresh container appears at once, before any idle. The result text then
        // appears once the check completes.
        assertNotNull(shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_load_container));
        waitFor(() -> shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_result_text) != null
                && shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_result_text).getVisibility() == View.VISIBLE);
        assertEquals("暂无更新", text(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_result_text));
        // Right after the selection nothing is new, so book 8201 keeps a new-chapter count of 0.
        assertEquals(0, DBAdapter.getInstance().queryBookIDWithoutPath(8201, null).mNewChapCount);

        // The result hides after two seconds; the server's new chapters show on the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_result_text));
        // The server now has two more chapters for book 8201. The next check reports one updated
        // book and stores 2 as its new-chapter count.
        server.shelf.addChapters(8201, 2);
        shelf.getTabView(ActivityBookShelf.TAB_SHELF).performClick();
        waitFor(() -> shelf.findViewById(com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_result_text) != null
                && "1本书有更新".equals(text(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_refresh_result_text)));
        assertEquals(2, DBAdapter.getInstance().queryBookIDWithoutPath(8201, null).mNewChapCount);
    }

    static int indicatorIndex(ActivityBookShelf shelf) throws Exception {
        com.torbedor.iReader.bookshelf.ui.shelfBanner.BannerIndicatorView indicator = find(shelf.getWindow().getDecorView(),
                com.torbedor.iReader.bookshelf.ui.shelfBanner.BannerIndicatorView.class, new ArrayList<>()).get(0);
        // Reads the private currentIndex of the first banner indicator in the tree by reflection.
        java.lang.reflect.Field f = indicator.getClass().getDeclaredField("currentIndex");
        f.setAccessible(true);
        return f.getInt(indicator);
    }

    @Test
    public void bannerTurnsLoopsAndRecordsATapAndTheGiftComesOnceADay() throws Exception {
        // The shelves of the class's earlier tests still hear a change of user: only this test's asks for the gift.
        java.util.List<?> listeners = org.robolectric.util.ReflectionHelpers.getField(
                com.torbedor.iReader.account.AccountNotifier.getInstance(), "mListeners");
        listeners.removeIf(l -> l instanceof com.torbedor.iReader.ui.presenter.BookShelfBannerPresenter);
        // A user is set before the shelf opens, so the shelf's banner presenter starts with that
        // user.
        com.torbedor.iReader.account.Account.getInstance().updateUser("shelf_reader", "1");
        addBook("三体", 11001);
        ActivityBookShelf shelf = openShelf();
        com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner banner = find(shelf.getWindow().getDecorView(),
                com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner.class, new ArrayList<>()).get(0);
        android.support.v7.widget.RecyclerView pager = find(banner, android.support.v7.widget.RecyclerView.class, new ArrayList<>()).get(0);
        // The banner is read only once its pager adapter holds 9 items.
        waitFor(() -> pager.getAdapter().getItemCount() == 9);
        idle();
        assertEquals(0, banner.getCurrentPosition());

        // It turns by itself every 4 s, the indicator following, and loops from the last book to the first.
        for (int page = 1; page <= 3; page++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
            assertEquals(page % 3, banner.getCurrentPosition());
            assertEquals(page % 3, indicatorIndex(shelf));
        }

        // A tap on the shown book records the click.
        int before = server.tracking.getEvents().size();
        // The view of the first completely visible pager item is the one the user sees and taps.
        View shown = pager.getLayoutManager().findViewByPosition(((android.support.v7.widget.LinearLayoutManager) pager.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition());
        shown.performClick();
        waitFor(() -> {
            for (server.TrackingReceiver.Event e : server.tracking.getEvents().subList(before, server.tracking.getEvents().size())) {
                // The first new banner event decides the result: it must carry the id and name
                // given to addBook above.
                if ("banner".equals(e.fields.optString("cli_res_type"))) {
                    return "11001".equals(e.fields.optString("cli_res_id")) && "三体".equals(e.fields.optString("cli_res_name"));
                }
            }
            return false;
        });

        // The day's gift came once with the shelf; a second start the same day asks for none.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog gift = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(gift);
        assertTrue(gift.isShowing());
        assertNotNull(gift.findViewById(com.vellelor.iReader.shiguang.R.id.user_gift_title));
        String title = ((android.widget.TextView) gift.findViewById(com.vellelor.iReader.shiguang.R.id.user_gift_title)).getText().toString();
        assertTrue(title, title.startsWith("阅饼") || title.startsWith("代金券") || title.startsWith("免广告"));
        gift.findViewById(com.vellelor.iReader.shiguang.R.id.user_gift_close).performClick();
        assertFalse(gift.isShowing());
        // The reopened shelf goes through WelcomeActivity again on the same day. After real time
        // and looper time pass, the latest dialog is still the old gift, so no new dialog was
        // shown.
        shelf.finish();
        ActivityBookShelf again = openShelf();
        Thread.sleep(300);
        idle();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == gift);
    }

    @Test
    public void anEmptyBannerIsOnPageZeroAndOneBookThenThreeLoopAgain() throws Exception {
        ActivityBookShelf shelf = openShelf();
        com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner banner = find(shelf.getWindow().getDecorView(),
                com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner.class, new ArrayList<>()).get(0);
        android.support.v7.widget.RecyclerView pager = find(banner, android.support.v7.widget.RecyclerView.class, new ArrayList<>()).get(0);
        // Waiting for the first load keeps it from overwriting the results passed to onSuccess
        // below.
        waitFor(() -> pager.getAdapter().getItemCount() == 9);
        com.torbedor.iReader.ui.presenter.BookShelfBannerPresenter presenter = fragment(shelf).getPresenter();

        // The server answers no banner: the empty banner is on page 0.
        presenter.onSuccess(new ArrayList<>());
        idle();
        assertEquals(0, banner.getCurrentPosition());

        // One book does not loop; three loop again.
        ArrayList<com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData> books = new ArrayList<>();
        books.add(new com.torbedor.iReader.bookshelf.item.ShelfBanner());
        // A copy of the list is passed, so the items added next do not change the list the banner
        // already holds.
        presenter.onSuccess(new ArrayList<>(books));
        idle();
        assertFalse(banner.isCanLoop());
        books.add(new com.torbedor.iReader.bookshelf.item.ShelfBanner());
        books.add(new com.torbedor.iReader.bookshelf.item.ShelfBanner());
        presenter.onSuccess(books);
        idle();
        assertTrue(banner.isCanLoop());
        // With three items the adapter returns to the 9 items of the first load.
        assertEquals(9, pager.getAdapter().getItemCount());
    }

    static FolderOnlyGridAdapter movePanel(ActivityBookShelf shelf) {
        ViewGridMoveToFolder grid = find(shelf.getWindow().getDecorView(), ViewGridMoveToFolder.class, new ArrayList<>()).get(0);
        // The move panel's adapter from the first ViewGridMoveToFolder in the tree.
        return (FolderOnlyGridAdapter) grid.getAdapter();
    }

    /**
     * Looks up the target by comparing the name with each adapter item and clicks the matching
     * row. It uses getChildAt(i) directly, so it assumes the panel is not scrolled, unlike cell.
     * If no item matches, it throws AssertionError.
     */
    static void tapMoveTarget(ActivityBookShelf shelf, String name) {
        ViewGridMoveToFolder grid = find(shelf.getWindow().getDecorView(), ViewGridMoveToFolder.class, new ArrayList<>()).get(0);
        FolderOnlyGridAdapter adapter = (FolderOnlyGridAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i))) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no move target " + name);
    }

    @Test
    public void movesIntoAnExistingFolderAndOutOfFoldersBackOntoTheShelf() throws Exception {
        BookItem a = addBook("甲", 0);
        BookItem b = addBook("乙", 0);
        BookItem c = addBook("丙", 0);
        DBAdapter.getInstance().insertClass("收藏");
        // Book a is put in the folder before the shelf opens, which leaves b as the first loose
        // book on the shelf.
        DBAdapter.getInstance().updateBookClass(a.mID, "收藏");
        ActivityBookShelf shelf = openShelf();
        ViewGridBookShelf grid = grid(shelf);
        BookShelfFragment fragment = fragment(shelf);
        assertEquals("乙", cell(grid, 0).getNameText().toString());

        // Books on the shelf only: the panel offers a new folder and the folders, with no dialog of its own.
        longPress(grid, 0);
        click(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_move);
        // A folder already exists, so the move opens the panel rather than the new-folder dialog.
        assertTrue(fragment.dialog == null || !fragment.dialog.isShowing());
        assertEquals(2, movePanel(shelf).getCount());
        // Picking the folder moves b into it and returns the shelf to Normal mode.
        tapMoveTarget(shelf, "收藏");
        assertEquals("收藏", DBAdapter.getInstance().queryBook(b.mFile).mClass);
        assertEquals(BookShelfFragment.ShelfMode.Normal, fragment.shelfMode);

        // In the open folder, a book selected: the panel offers a new folder and "未分类" (not its own folder),
        // which takes it back onto the shelf.
        tap(grid, 1);
        ViewGridFolder folder = find(shelf.getWindow().getDecorView(), ViewGridFolder.class, new ArrayList<>()).get(0);
        assertEquals(2, folder.getAdapter().getCount());
        folder.getOnItemLongClickListener().onItemLongClick(folder, folder.getChildAt(0), 0, 0);
        idle();
        // The selection is counted by the ShelfManager singleton, which also covers selections
        // made inside a folder.
        assertEquals(1, ShelfManager.getInstance().getSelectedCount());
        click(shelf, com.vellelor.iReader.shiguang.R.id.bookshelf_edit_move);
        assertEquals(2, movePanel(shelf).getCount());
        // Moving to DBAdapter.CLASS_SHELF puts a back among the loose books, while the folder
        // keeps b.
        tapMoveTarget(shelf, DBAdapter.CLASS_SHELF);
        assertEquals(DBAdapter.CLASS_SHELF, DBAdapter.getInstance().queryBook(a.mFile).mClass);
        assertEquals(java.util.Arrays.asList("收藏"), DBAdapter.getInstance().queryShelfItemAllClass());
        assertEquals(1, DBAdapter.getInstance().queryBooksByClass("收藏").size());
        // Books with no class are queried with null; c comes first among them.
        assertEquals(c.mFile, DBAdapter.getInstance().queryBooksByClass(null).get(0).mFile);
    }
}

