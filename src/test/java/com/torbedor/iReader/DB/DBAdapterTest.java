/*
 * Robolectric tests of the DBAdapter singleton, which is closed after each test. Each test inserts
 * books through the book helper and then checks folder (class) renames, the shelf order that
 * compareOrderByBookId reports, re-insertion of a stored path, and the removal of a folder once it
 * has no books.
 */
package com.torbedor.iReader.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.read.Book.BookItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The book database: shelf order, folders and the rename of a folder (class). */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    /**
     * Each name gives its own file path. The tests rely on insertBook filling mID, which the later
     * calls use.
     */
    private static BookItem book(String name) {
        BookItem item = new BookItem();
        item.mName = name;
        item.mFile = "/sdcard/books/" + name + ".txt";
        item.mType = 1;
        DBAdapter.getInstance().insertBook(item);
        return item;
    }

    @Test
    public void renameClassMovesItsBooksAndShelfItem() {
        DBAdapter db = DBAdapter.getInstance();
        BookItem a = book("a");
        BookItem b = book("b");
        assertTrue(db.insertClass("小说"));
        assertFalse(db.insertClass("小说"));
        db.updateBookClass(a.mID, "小说");
        db.updateBookClass(b.mID, "小说");

        // The shelf item is renamed before the class row, and both must follow for the asserts
        // below to hold.
        db.updateShelfClassByClass("小说", "武侠");
        db.updateClass("小说", "武侠");

        assertEquals(Arrays.asList("武侠"), db.queryShelfItemAllClass());
        assertEquals(Arrays.asList("武侠"), db.queryAllClassfy());
        assertEquals(2, db.queryBooksByClass("武侠").size());
        assertTrue(db.queryBooksByClass("小说").isEmpty());
        assertTrue(db.queryBooksByClass(DBAdapter.CLASS_SHELF).isEmpty());
    }

    @Test
    public void orderDeleteAndEmptyFolder() {
        DBAdapter db = DBAdapter.getInstance();
        BookItem a = book("a");
        BookItem b = book("b");
        BookItem c = book("c");
        // The method returns the path that stands later in the shelf order, whichever argument
        // comes first: b after a, and c after a.
        assertEquals(b.mFile, db.compareOrderByBookId(a.mFile, b.mFile));
        assertEquals(c.mFile, db.compareOrderByBookId(c.mFile, a.mFile));
        // Inserting a stored path again updates the row and keeps its place.
        a.mName = "a2";
        // Re-inserting the same path returns the same id rather than adding a row.
        assertEquals(a.mID, db.insertBook(a));
        assertEquals("a2", db.queryALLBook().get(0).mName);

        db.insertClass("f");
        db.updateBookClass(a.mID, "f");
        // a's folder was made after c, so a now stands after c.
        assertEquals(a.mFile, db.compareOrderByBookId(a.mFile, c.mFile));
        db.updateBookClass(a.mID, DBAdapter.CLASS_SHELF);
        assertTrue("a folder left empty goes", db.queryAllClassfy().isEmpty());

        db.insertClass("g");
        db.updateBookClass(b.mID, "g");
        db.deleteBook(b.mID);
        assertNull(db.queryBook(b.mFile));
        assertTrue("the folder of its last book goes with it", db.queryShelfItemAllClass().isEmpty());
        // A null class returns the books left after b's deletion, which are a and c.
        assertEquals(2, db.queryBooksByClass(null).size());
        // "全部图书" counts as a shelf-type folder, and an ordinary folder such as "f" does not.
        assertTrue(DBAdapter.isFolderTypeBookShelf("全部图书"));
        assertFalse(DBAdapter.isFolderTypeBookShelf("f"));
    }
}
