/*
 * Tests the reader's book model on the layout engine without any screen. book() writes a
 * three-chapter UTF-8 text file, engine() gives the engine a 720 by 1280 view, and open() creates,
 * opens and checks a model. The tests reopen the same file with new models to check that the
 * reading position and bookmarks come back from storage. A last test moves the read configuration
 * into night mode and back. tearDown() closes the shared database after each test.
 */
package com.torbedor.iReader.read.Book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * The reader's book model on the engine: the reading position kept and reopened, bookmarks kept in
 * the bookmark table, and the night mode returning to the day theme. (The reader screen itself is
 * not in the build yet.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderModelTest {

    @After
    public void tearDown() {
        // Closes the singleton database so the next test does not reuse this one's connection.
        DBAdapter.getInstance().close();
    }

    private static String book() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Three chapters, each a heading line and 80 numbered paragraphs, give several pages per
        // chapter. The file is rewritten at the same path for each test.
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 开始\n");
            for (int p = 0; p < 80; p++) {
                sb.append("这是第").append(c).append("章的第").append(p).append("段，用来排出好几页的文字。\n");
            }
        }
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "novel.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return f.getAbsolutePath();
    }

    private static LayoutCore engine() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The view needs a size before the engine lays out pages on it.
        view.layout(0, 0, 720, 1280);
        return new LayoutCore(view);
    }

    private static BookModel open(String path) {
        BookModel book = BookModel.create(path);
        book.setLayoutCore(engine());
        book.open();
        // Fails the test at once if the engine could not open the file.
        assertTrue(book.checkOpenResult());
        return book;
    }

    @Test
    public void positionIsKeptOnLeavingAndReopened() throws Exception {
        String path = book();
        BookModel book = BookModel.create(path);
        BookModel.addToShelf(book.getBookItem());
        book.setLayoutCore(engine());
        book.open();
        // One chapter and one page on, the position lies in chapter index 1, the second chapter
        // counted from zero.
        book.nextChapter();
        book.nextPage(0, 0);
        String position = book.getPosition();
        assertEquals(1, core.getPositionChapIndex(position));
        book.setReadProgress(0, 0);

        // A new model on the same path is expected to reopen at that position and chapter.
        BookModel again = open(path);
        assertEquals(position, again.getPosition());
        assertEquals(1, again.getChapterIndex());
    }

    @Test
    public void bookmarkIsListedAndDeleted() throws Exception {
        String path = book();
        // The book goes on the shelf through a model of its own before the model that adds the
        // bookmark is opened.
        BookModel.addToShelf(BookModel.create(path).getBookItem());
        BookModel book = open(path);
        book.nextChapter();
        assertFalse(book.hasBookMark(null, 0, 0));
        assertTrue(book.addBookMark(null, 0, 0));
        assertTrue(book.hasBookMark(null, 0, 0));

        // A separately opened model lists the mark, which shows it was stored rather than only
        // kept in memory.
        ArrayList<BookMark> marks = open(path).getBookMarks();
        assertEquals(1, marks.size());
        assertEquals(1, core.getPositionChapIndex(marks.get(0).mPositon));
        book.prevChapter();
        // Back in chapter 0, the bookmark in chapter 1 no longer matches the current page.
        assertFalse(book.hasBookMark(null, 0, 0));

        assertTrue(book.deleteBookMarks(marks));
        assertTrue(book.getBookMarks().isEmpty());
    }

    @Test
    public void bookmarkOfABookOffTheShelfGoesWithItToTheShelf() throws Exception {
        // A bookmark added before the book is on the shelf is kept on adding it, and not listed in another such book.
        String path = book();
        BookModel book = open(path);
        assertTrue(book.addBookMark(null, 0, 0));
        BookModel.addToShelf(book.getBookItem());
        assertEquals(1, open(path).getBookMarks().size());

        File other = new File(new File(path).getParentFile(), "other.txt");
        // A byte-for-byte copy under another name is expected to list none of the first file's
        // bookmarks.
        Files.copy(new File(path).toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(open(other.getAbsolutePath()).getBookMarks().isEmpty());
    }

    @Test
    public void nightModeReturnsToTheDayTheme() {
        ConfigChanger changer = new ConfigChanger(null);
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        // Records the green theme's background as the day colour to compare against after night
        // mode.
        changer.themeTo("theme_bg_green");
        int dayBg = config.mBgColor;

        changer.enableNightMode(true, false);
        assertTrue(config.isNightMode());
        assertTrue(GlobalObserver.getInstance().isNight());
        assertNotEquals(dayBg, config.mBgColor);

        changer.enableNightMode(false, false);
        assertEquals("theme_bg_green", config.mUseTheme);
        assertEquals(dayBg, config.mBgColor);
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }
}
