/*
 * Builds two test books under the app's files dir: a three-chapter UTF-8 text file and a
 * two-chapter epub zip. onShelf stores a book through DBAdapter, and readerFromShelf then drives
 * the app as a user would, from the launcher start through the shelf grid to a started
 * Activity_BookBrowser_TXT whose fragment's book is ready. The input helpers (tap, key, click,
 * openMenu, closeWindows) dispatch events to the reader and then advance the main looper's clock
 * with idle, so that posted work runs before the next assertion. A book must be stored with
 * onShelf before readerFromShelf can find its name on the shelf.
 */
package support;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridFolder;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** A book opened as a user opens it: start → main screen → shelf → tap the book → the reader's first page. */
public class Reader {

    /** A UTF-8 novel of three chapters, each of several pages, as a file under the app's files dir. */
    public static File novel(String name) throws Exception {
        // Builds 3 chapters of 61 lines each (a heading plus 60 paragraphs), 183 lines in all.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            // The heading is "第<c>章 <name><c>", so with name "书" chapter 2 starts with "第2章 书2".
            sb.append("第").append(c).append("章 ").append(name).append(c).append('\n');
            for (int p = 0; p < 60; p++) {
                sb.append("这是第").append(c).append("章的第").append(p).append("段，用来排出好几页的文字。\n");
            }
        }
        // The path depends only on the name, so a second call with the same name overwrites the
        // earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + name + ".txt");
        // Creates the books folder first; without it, FileOutputStream fails with
        // FileNotFoundException.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Encodes explicitly as UTF-8 so the bytes don't depend on the platform's default
            // charset.
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** An .epub of two chapters (a zip: container, package with its spine, table of contents, two documents). */
    public static File epub(String name) throws Exception {
        // Shares the books folder with novel; only the extension keeps a .txt and an .epub of the
        // same name apart.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + name + ".epub");
        f.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(f))) {
            // Written as the first entry, the position the epub container format expects for it.
            put(zip, "mimetype", "application/epub+zip");
            // Points the reader at OEBPS/content.opf, so every other path below sits under OEBPS.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The spine reads c1 then c2, and spine toc="ncx" names the manifest item id "ncx",
            // which is toc.ncx.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + name + "</dc:title></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // Gives two navPoints whose src values match the manifest hrefs, so the table of
            // contents has exactly two entries.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                    + "<navPoint id=\"n1\"><navLabel><text>上篇</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\"><navLabel><text>下篇</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>");
            // Each chapter file holds 40 paragraphs, named OEBPS/c1.xhtml and OEBPS/c2.xhtml to
            // match the hrefs relative to the opf.
            for (int c = 1; c <= 2; c++) {
                StringBuilder body = new StringBuilder();
                for (int p = 0; p < 40; p++) {
                    body.append("<p>").append(name).append("第").append(c).append("篇的第").append(p).append("段文字，排出好几页。</p>");
                }
                put(zip, "OEBPS/c" + c + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                        + body + "</body></html>");
            }
        }
        return f;
    }

    /**
     * Writes one complete entry. closeEntry must come before the next putNextEntry, and a path
     * used twice makes ZipOutputStream throw ZipException.
     */
    private static void put(java.util.zip.ZipOutputStream zip, String path, String text) throws Exception {
        zip.putNextEntry(new java.util.zip.ZipEntry(path));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The file put on the shelf as the shelf's own screens do. */
    public static BookItem onShelf(File file, String name, int type) {
        BookItem item = new BookItem();
        item.mName = name;
        item.mFile = file.getAbsolutePath();
        item.mType = type;
        // The item carries the name, the absolute path and the type code exactly as given; the
        // caller picks a type that matches the file.
        DBAdapter.getInstance().insertBook(item);
        return item;
    }

    /** Start → main screen (a returning user) → the shelf's book with that name tapped → the reader, opened. */
    public static Activity_BookBrowser_TXT openFromShelf(String name) throws Exception {
        return readerFromShelf(name).get();
    }

    /** openFromShelf, with the reader's lifecycle's controller. */
    public static org.robolectric.android.controller.ActivityController<Activity_BookBrowser_TXT> readerFromShelf(String name)
            throws Exception {
        Device.init();
        // Stores the current update version before the start, so the start runs with that version
        // already recorded.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        ActivityBookShelf shelf = Screens.openMainScreen();
        // Lets the shelf's posted work run for 600 ms, so the grid has laid-out children to
        // search.
        idle(600);
        ViewGridBookShelf grid = grid(shelf.getWindow().getDecorView());
        assertNotNull(grid);
        // Searches only the children laid out now. If no cell shows the name, nothing is clicked,
        // and followController's wait then fails after a minute.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (Screens.findText(cell, name) != null) {
                // Turns the child index into an adapter position: with first visible 4 and child 2
                // this gives 6, passed as both position and id.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(cell, position, position);
                break;
            }
        }
        org.robolectric.android.controller.ActivityController<Activity_BookBrowser_TXT> controller =
                Screens.followController(shelf, Activity_BookBrowser_TXT.class);
        // Polls the main looper for up to a minute until the top fragment's book reports ready.
        Screens.waitFor(() -> fragment(controller.get()).book.isReady());
        idle(300);
        return controller;
    }

    /** A tap (down, up) at the point of the reader's screen, then the time a single tap needs to be told. */
    public static void tap(Activity_BookBrowser_TXT reader, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // The down and up share one position and a metaState of 0; the up is stamped 50 ms after
        // the down, matching the 50 ms idle between them.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        reader.dispatchTouchEvent(down);
        idle(50);
        reader.dispatchTouchEvent(up);
        idle(600);
    }

    /** A key pressed and let go. */
    public static void key(Activity_BookBrowser_TXT reader, int keyCode) {
        // The events carry no time stamps; the 300 ms idle afterwards lets the reader's handling
        // and any window change finish.
        reader.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        reader.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        idle(300);
    }

    /** The read menu, as a tap in the page's middle opens it. */
    public static void openMenu(Activity_BookBrowser_TXT reader) {
        // The point is the middle only for a 720 by 1280 window.
        tap(reader, 360, 640);
    }

    /** Back until no window (menu, settings) is left over the page. */
    public static void closeWindows(Activity_BookBrowser_TXT reader) {
        // Sends at most 5 backs and stops as soon as no window is shown. If windows remain after
        // 5, it returns without failing.
        for (int i = 0; i < 5 && reader.getWindowControl().hasShowWindow(); i++) {
            key(reader, android.view.KeyEvent.KEYCODE_BACK);
        }
    }

    /** The shown view of that type under the reader's window, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Checks the root first, then its children depth-first, and returns the first match. A
        // hidden match is skipped, but its children are still searched.
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown view that has that text, and lets the reader answer. */
    public static void click(Activity_BookBrowser_TXT reader, String text) {
        View v = Screens.findText(reader.getWindow().getDecorView(), text);
        // The text is the assertion message, so a failure names the label that was not on screen.
        assertNotNull(text, v);
        v.performClick();
        idle(400);
    }

    /**
     * Throws ClassCastException when the top fragment is of another type.
     */
    public static BookBrowserFragment fragment(Activity_BookBrowser_TXT reader) {
        return (BookBrowserFragment) reader.getCoverFragmentManager().getTopFragment();
    }

    /**
     * Advances Robolectric's main looper clock by ms and runs every task due by then, without
     * sleeping in real time.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ViewGridBookShelf grid(View root) {
        // Skips a ViewGridFolder while still searching inside it, so only the shelf's own grid is
        // returned.
        if (root instanceof ViewGridBookShelf && !(root instanceof ViewGridFolder)) {
            return (ViewGridBookShelf) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ViewGridBookShelf found = grid(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
