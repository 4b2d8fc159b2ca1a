/*
 * Keeps the books, the shelf layout and the reader's marks in one SQLite database, opened lazily
 * through db(), which every query goes through. A book row carries a folder name in its class
 * column. Books with a shelf-level class get their own type-1 row in shelfitem, while each folder
 * gets one type-2 row named after it, so the shelf shows a folder once however many books it
 * holds. Orders for new books and folders come from nextOrder, which reads both tables so a new
 * entry sorts after every existing one. Bookmarks and highlights point at a book's row id, and row
 * 0 holds those of a book not yet on the shelf.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The app's one database: the books (table booklist), the shelf's top-level items (shelfitem: a book,
 * type 1, or a folder, type 2, in shelf order) and the folder names (classfy). Later areas add their
 * tables in {@link #createTables}.
 */
public class DBAdapter {
    public static final String DB_NAME = "ireader.db";
    /**
     * onUpgrade is empty, so raising this version would change no table; new tables come only from
     * the create-if-missing calls made at each open.
     */
    private static final int DB_VERSION = 1;

    public static final String TABLE_BOOK = "booklist";
    public static final String TABLE_SHELF_ITEM = "shelfitem";
    public static final String TABLE_CLASS = "classfy";

    /**
     * These are the values of shelfItemType. A folder's shelf row stores 0 as its shelfItemId and
     * is found by its name instead.
     */
    public static final int SHELF_ITEM_BOOK = 1;
    public static final int SHELF_ITEM_FOLDER = 2;

    /** The class names that mean "on the shelf itself, in no folder". */
    public static final String CLASS_ALL = "\u5168\u90e8\u5206\u7c7b";      // 全部分类
    public static final String CLASS_ALL_BOOKS = "\u5168\u90e8\u56fe\u4e66"; // 全部图书
    public static final String CLASS_SHELF = "\u4e66\u67b6";                 // 书架

    /**
     * Created on the first getInstance call; the database itself opens only when a query first
     * needs it.
     */
    private static DBAdapter sInstance;
    private SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDB;

    private DBAdapter() {
    }

    public static synchronized DBAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DBAdapter();
        }
        return sInstance;
    }

    /** True when a book of this class stands on the shelf itself rather than in a folder. */
    public static boolean isFolderTypeBookShelf(String className) {
        // Null and empty names also count as shelf level, which is why toValues stores CLASS_SHELF
        // for a book with no class.
        return TextUtils.isEmpty(className) || CLASS_ALL.equals(className) || CLASS_ALL_BOOKS.equals(className)
                || CLASS_SHELF.equals(className);
    }

    public synchronized void open() {
        // Calls made while the database is open do nothing, so db() can call this before every
        // query.
        if (mDB != null && mDB.isOpen()) {
            return;
        }
        if (mHelper == null) {
            Context context = APP.getAppContext();
            mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                /** Tables that came after the database was made (bookmarks, highlights) are made at the next open. */
                @Override
                public void onOpen(SQLiteDatabase db) {
                    createTables(db);
                }
            };
        }
        // getWritableDatabase runs onCreate for a new file and onOpen every time, so every table
        // exists before any query runs.
        mDB = mHelper.getWritableDatabase();
    }

    public synchronized void close() {
        if (mHelper != null) {
            mHelper.close();
        }
        // The helper is dropped as well, so the next db() call builds a new one and reopens the
        // file.
        mDB = null;
        mHelper = null;
    }

    private SQLiteDatabase db() {
        open();
        return mDB;
    }

    private static void createTables(SQLiteDatabase db) {
        // path is unique, so one file maps to one book row; insertBook relies on this to update
        // rather than add. A row inserted without a class gets CLASS_SHELF.
        db.execSQL("create table if not exists " + TABLE_BOOK + " (id integer primary key autoincrement, name text,"
                + " path text unique, author text, coverpath text, type integer default 0, bookid integer default 0,"
                + " booksrc integer default 0, class text default '" + CLASS_SHELF + "', shelforder integer default 0,"
                + " downtotalsize integer default 0, downsize integer default 0, downstatus integer default 0, downurl text,"
                + " readposition text, readpercent real default 0, readtime integer default 0,"
                + " chaptercount integer default 0, newchapcount integer default 0, resourcetype integer default 0,"
                + " resourceid integer default 0, bookoverstatus integer default 0, autoorder integer default 0,"
                + " shelfhide integer default 0)");
        // shelfItemId holds a booklist id for type-1 rows; type-2 rows are matched by
        // shelfItemClass instead.
        db.execSQL("create table if not exists " + TABLE_SHELF_ITEM + " (_id integer primary key autoincrement,"
                + " shelfItemType integer, shelfItemId integer default 0, shelfItemClass text, shelfItemOrder integer)");
        db.execSQL("create table if not exists " + TABLE_CLASS + " (_id integer primary key autoincrement,"
                + " name text unique, classorder integer)");
        db.execSQL("create table if not exists " + TABLE_BOOKMARK + " (id integer primary key autoincrement,"
                + " bookid integer, position text, summary text, percent real default 0, date integer default 0)");
        db.execSQL("create table if not exists " + TABLE_HIGHLIGHT + " (id integer primary key autoincrement,"
                + " bookid integer, positionS text, positionE text, summary text, remark text, color integer default 0,"
                + " hasremark integer default 0, uniquekey text, style integer default 0, chaptername text,"
                + " hasidea integer default 0, notetype integer default 0, notesid integer default 0,"
                + " chapterid integer default 0, paragraphid integer default 0, paragraphoffset integer default 0,"
                + " synced integer default 0)");
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor execRawQuery(String sql) {
        return db().rawQuery(sql, null);
    }

    // ---- books ----

    private static ContentValues toValues(BookItem item) {
        ContentValues cv = new ContentValues();
        cv.put("name", item.mName);
        cv.put("path", item.mFile);
        cv.put("author", item.mAuthor);
        cv.put("coverpath", item.mCoverPath);
        cv.put("type", item.mType);
        cv.put("bookid", item.mBookID);
        cv.put("booksrc", item.mBookSrc);
        // An empty class is stored as CLASS_SHELF, so rows written through here never carry a null
        // or empty class.
        cv.put("class", TextUtils.isEmpty(item.mClass) ? CLASS_SHELF : item.mClass);
        cv.put("shelforder", item.mShelfOrder);
        cv.put("downtotalsize", item.mDownTotalSize);
        cv.put("downsize", item.mDownSize);
        cv.put("downstatus", item.mDownStatus);
        cv.put("downurl", item.mDownUrl);
        cv.put("readposition", item.mReadPosition);
        cv.put("readpercent", item.mReadPercent);
        cv.put("readtime", item.mReadTime);
        cv.put("chaptercount", item.mChapterCount);
        cv.put("newchapcount", item.mNewChapCount);
        cv.put("resourcetype", item.mResourceType);
        cv.put("resourceid", item.mResourceId);
        cv.put("bookoverstatus", item.mBookOverStatus);
        cv.put("autoorder", item.mAutoOrder);
        cv.put("shelfhide", item.mShelfHide ? 1 : 0);
        return cv;
    }

    /**
     * The cursor must hold every booklist column; getColumnIndexOrThrow throws on a cursor that
     * lacks one.
     */
    public static BookItem readBook(Cursor c) {
        BookItem item = new BookItem();
        item.mID = c.getLong(c.getColumnIndexOrThrow("id"));
        item.mName = c.getString(c.getColumnIndexOrThrow("name"));
        item.mFile = c.getString(c.getColumnIndexOrThrow("path"));
        item.mAuthor = c.getString(c.getColumnIndexOrThrow("author"));
        item.mCoverPath = c.getString(c.getColumnIndexOrThrow("coverpath"));
        item.mType = c.getInt(c.getColumnIndexOrThrow("type"));
        item.mBookID = c.getInt(c.getColumnIndexOrThrow("bookid"));
        item.mBookSrc = c.getInt(c.getColumnIndexOrThrow("booksrc"));
        item.mClass = c.getString(c.getColumnIndexOrThrow("class"));
        item.mShelfOrder = c.getLong(c.getColumnIndexOrThrow("shelforder"));
        item.mDownTotalSize = c.getInt(c.getColumnIndexOrThrow("downtotalsize"));
        item.mDownSize = c.getInt(c.getColumnIndexOrThrow("downsize"));
        item.mDownStatus = c.getInt(c.getColumnIndexOrThrow("downstatus"));
        item.mDownUrl = c.getString(c.getColumnIndexOrThrow("downurl"));
        item.mReadPosition = c.getString(c.getColumnIndexOrThrow("readposition"));
        item.mReadPercent = c.getFloat(c.getColumnIndexOrThrow("readpercent"));
        item.mReadTime = c.getLong(c.getColumnIndexOrThrow("readtime"));
        item.mChapterCount = c.getInt(c.getColumnIndexOrThrow("chaptercount"));
        item.mNewChapCount = c.getInt(c.getColumnIndexOrThrow("newchapcount"));
        item.mResourceType = c.getInt(c.getColumnIndexOrThrow("resourcetype"));
        item.mResourceId = c.getInt(c.getColumnIndexOrThrow("resourceid"));
        item.mBookOverStatus = c.getInt(c.getColumnIndexOrThrow("bookoverstatus"));
        item.mAutoOrder = c.getInt(c.getColumnIndexOrThrow("autoorder"));
        item.mShelfHide = c.getInt(c.getColumnIndexOrThrow("shelfhide")) != 0;
        return item;
    }

    private ArrayList<BookItem> queryBooks(String where, String... args) {
        ArrayList<BookItem> list = new ArrayList<>();
        // A null column list selects every column, as readBook needs. Rows with the same shelf
        // order fall back to insertion order by id.
        Cursor c = db().query(TABLE_BOOK, null, where, args, null, null, "shelforder, id");
        try {
            while (c.moveToNext()) {
                list.add(readBook(c));
            }
        } finally {
            // The cursor is closed even when readBook throws.
            c.close();
        }
        return list;
    }

    /**
     * Adds a book at the end of the shelf (or of its folder) and gives it its row id; a book whose
     * path is already stored is updated in place. Returns the row id, -1 on failure.
     */
    public synchronized long insertBook(BookItem item) {
        // An existing row for the same path keeps its id and its place, so re-adding a file never
        // duplicates the book or moves it on the shelf.
        BookItem old = queryBook(item.mFile);
        if (old != null) {
            item.mID = old.mID;
            item.mShelfOrder = old.mShelfOrder;
            updateBook(item);
            return item.mID;
        }
        // Example: if the highest order in booklist or shelfitem is 5, the new book gets 6.
        item.mShelfOrder = nextOrder();
        item.mID = db().insert(TABLE_BOOK, null, toValues(item));
        // A book put straight into a folder gets no shelf row of its own, because the folder's row
        // stands for it. A failed insert (-1) adds no shelf row.
        if (item.mID >= 0 && isFolderTypeBookShelf(item.mClass)) {
            addShelfItem(SHELF_ITEM_BOOK, item.mID, CLASS_SHELF, item.mShelfOrder);
        }
        return item.mID;
    }

    public void updateBook(BookItem item) {
        // Rows are matched by row id, so mID must be set; the path column is also rewritten from
        // mFile.
        db().update(TABLE_BOOK, toValues(item), "id=?", new String[]{String.valueOf(item.mID)});
    }

    public BookItem queryBook(String path) {
        if (path == null) {
            return null;
        }
        // path is unique, so the list holds at most one book.
        ArrayList<BookItem> list = queryBooks("path=?", path);
        return list.isEmpty() ? null : list.get(0);
    }

    public BookItem queryBook(long id) {
        ArrayList<BookItem> list = queryBooks("id=?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The stored book with this server id, or, for a local book (id 0), the one at this path. */
    public BookItem queryBookIDWithoutPath(int bookId, String path) {
        // Only a server id above zero is searched by id; zero or below falls back to the path.
        // When several rows share a server id, the first by shelf order wins.
        ArrayList<BookItem> list = bookId > 0 ? queryBooks("bookid=?", String.valueOf(bookId)) : queryBooks("path=?", path);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<BookItem> queryALLBook() {
        return queryBooks(null);
    }

    /** The books of one folder in their order; a folder-type shelf class gives the books in no folder. */
    public ArrayList<BookItem> queryBooksByClass(String className) {
        if (isFolderTypeBookShelf(className)) {
            // This matches the same cases as isFolderTypeBookShelf, except an empty string, which
            // toValues never writes.
            return queryBooks("class is null or class in (?,?,?)", CLASS_ALL, CLASS_ALL_BOOKS, CLASS_SHELF);
        }
        return queryBooks("class=?", className);
    }

    /** Deletes the book; a folder left without books goes with it. */
    public synchronized void deleteBook(long id) {
        // The book is read before the delete because its class is needed afterwards to tell
        // whether a folder became empty.
        BookItem item = queryBook(id);
        db().delete(TABLE_BOOK, "id=?", new String[]{String.valueOf(id)});
        // This removes the book's own shelf row if it stood on the shelf; a book in a folder has
        // no such row, so nothing matches.
        db().delete(TABLE_SHELF_ITEM, "shelfItemType=? and shelfItemId=?",
                new String[]{String.valueOf(SHELF_ITEM_BOOK), String.valueOf(id)});
        if (item != null && !isFolderTypeBookShelf(item.mClass) && queryBooksByClass(item.mClass).isEmpty()) {
            deleteClass(item.mClass);
        }
    }

    public synchronized void deleteBookByBookId(int bookId) {
        // Several rows can share one server id. Each one is deleted with its own empty-folder
        // check.
        for (BookItem item : queryBooks("bookid=?", String.valueOf(bookId))) {
            deleteBook(item.mID);
        }
    }

    /** Of two stored books, the path of the one that stands later on the shelf; null when either is missing. */
    public String compareOrderByBookId(String pathA, String pathB) {
        BookItem a = queryBook(pathA);
        BookItem b = queryBook(pathB);
        if (a == null || b == null) {
            return null;
        }
        // A book in a folder compares by the folder's place, so two books in the same folder tie
        // here.
        long orderA = shelfOrderOf(a);
        long orderB = shelfOrderOf(b);
        // Example: A in a folder at order 3 and B on the shelf at 7 gives B's path. If both are in
        // that folder, their own orders decide, and a full tie returns pathB.
        return orderA > orderB || (orderA == orderB && a.mShelfOrder > b.mShelfOrder) ? pathA : pathB;
    }

    /** A book's place on the shelf: its own, or that of the folder that holds it. */
    private long shelfOrderOf(BookItem item) {
        // A shelf-level book without a shelf row, or a book whose folder has none, falls back to
        // the book's own order.
        Cursor c = isFolderTypeBookShelf(item.mClass)
                ? db().rawQuery("select shelfItemOrder from shelfitem where shelfItemType=1 and shelfItemId=?",
                new String[]{String.valueOf(item.mID)})
                : db().rawQuery("select shelfItemOrder from shelfitem where shelfItemType=2 and shelfItemClass=?",
                new String[]{item.mClass});
        try {
            return c.moveToFirst() ? c.getLong(0) : item.mShelfOrder;
        } finally {
            c.close();
        }
    }

    private long nextOrder() {
        // Books, folders and shelf rows share one order sequence; the outer max takes the greater
        // of the two tables' maxima.
        Cursor c = db().rawQuery("select max(m) from (select max(shelforder) m from booklist"
                + " union all select max(shelfItemOrder) m from shelfitem)", null);
        try {
            // Example: a booklist maximum of 4 and a shelfitem maximum of 9 gives 10.
            return c.moveToFirst() ? c.getLong(0) + 1 : 1;
        } finally {
            c.close();
        }
    }

    // ---- shelf items and folders ----

    private void addShelfItem(int type, long id, String className, long order) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemType", type);
        cv.put("shelfItemId", id);
        cv.put("shelfItemClass", className);
        cv.put("shelfItemOrder", order);
        // There is no duplicate check: each call adds a row.
        db().insert(TABLE_SHELF_ITEM, null, cv);
    }

    /** The folder names in shelf order. */
    public ArrayList<String> queryShelfItemAllClass() {
        ArrayList<String> list = new ArrayList<>();
        // Only folder rows (type 2) are read, and books inside folders have no row here, so each
        // folder name appears once.
        Cursor c = db().rawQuery("select shelfItemClass from shelfitem where shelfItemType == 2 order by shelfItemOrder", null);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Every folder name that is stored, in the order they were made. */
    public LinkedList<String> queryAllClassfy() {
        LinkedList<String> list = new LinkedList<>();
        // This reads classfy rather than shelfitem, so a folder renamed only through
        // updateShelfClassByClass still shows its old name here.
        Cursor c = db().rawQuery("select name from classfy order by classorder", null);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Makes a folder on the shelf, after every item there; false when the name is taken. */
    public synchronized boolean insertClass(String name) {
        // name is also unique in classfy, so a duplicate insert would fail even without this
        // check.
        if (queryAllClassfy().contains(name)) {
            return false;
        }
        // The classfy row and the folder's shelf row share this one order value.
        long order = nextOrder();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("classorder", order);
        db().insert(TABLE_CLASS, null, cv);
        // A folder's shelf row carries 0 as its id and is found by name.
        addShelfItem(SHELF_ITEM_FOLDER, 0, name, order);
        return true;
    }

    /** Renames the shelf's folder item. */
    public void updateShelfClassByClass(String oldName, String newName) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", newName);
        // Only the shelf row changes. updateClass renames the classfy row and the books' class, so
        // a full rename needs both calls.
        db().update(TABLE_SHELF_ITEM, cv, "shelfItemType=2 and shelfItemClass=?", new String[]{oldName});
    }

    /** Renames the folder and moves its books with it. */
    public void updateClass(String oldName, String newName) {
        ContentValues cv = new ContentValues();
        cv.put("name", newName);
        db().update(TABLE_CLASS, cv, "name=?", new String[]{oldName});
        ContentValues books = new ContentValues();
        books.put("class", newName);
        // Books are matched by the old name, so they move with the folder without their order
        // changing. The shelf row keeps the old name until updateShelfClassByClass runs.
        db().update(TABLE_BOOK, books, "class=?", new String[]{oldName});
    }

    /**
     * Moves a book into a folder (after the books already there), or back onto the shelf for a
     * folder-type shelf class. A folder left empty is removed.
     */
    public synchronized void updateBookClass(long id, String className) {
        // An unknown id does nothing.
        BookItem item = queryBook(id);
        if (item == null) {
            return;
        }
        String oldClass = item.mClass;
        boolean toShelf = isFolderTypeBookShelf(className);
        ContentValues cv = new ContentValues();
        cv.put("class", toShelf ? CLASS_SHELF : className);
        // The book is placed after everything already on the shelf and in folders, so it lands
        // last inside its new folder.
        cv.put("shelforder", nextOrder());
        db().update(TABLE_BOOK, cv, "id=?", new String[]{String.valueOf(id)});
        // Any shelf row of the book is dropped first. A book moved into a folder then stops
        // showing on the shelf, and one moved back does not get a second row.
        db().delete(TABLE_SHELF_ITEM, "shelfItemType=1 and shelfItemId=?", new String[]{String.valueOf(id)});
        if (toShelf) {
            // nextOrder now also counts the book's new order, so the shelf row sorts one past it:
            // with a maximum of 5, the book gets 6 and its shelf row 7.
            addShelfItem(SHELF_ITEM_BOOK, id, CLASS_SHELF, nextOrder());
        }
        // Only the folder the book left is checked; moving between the shelf-level classes never
        // removes anything.
        if (!isFolderTypeBookShelf(oldClass) && queryBooksByClass(oldClass).isEmpty()) {
            deleteClass(oldClass);
        }
    }

    public synchronized void deleteClass(String name) {
        // Books that still name this class keep it. deleteBook and updateBookClass call this only
        // once no book is left in the folder.
        db().delete(TABLE_CLASS, "name=?", new String[]{name});
        db().delete(TABLE_SHELF_ITEM, "shelfItemType=2 and shelfItemClass=?", new String[]{name});
    }

    /** The shelf's top-level items in order: columns shelfItemType, shelfItemId, shelfItemClass. */
    public Cursor queryShelfItems() {
        // Every shelfitem column is returned, in shelf order; the caller must close the cursor.
        return db().rawQuery("select * from shelfitem order by shelfItemOrder", null);
    }

    // ---- bookmarks (the reader) ----

    public static final String TABLE_BOOKMARK = "bookmark";

    /**
     * mBookID is a book row id, or 0 for a book not yet on the shelf, as takeMarksOfUnsavedBook
     * expects.
     */
    public synchronized long insertBookMark(com.torbedor.iReader.read.Book.BookMark mark) {
        ContentValues cv = new ContentValues();
        cv.put("bookid", mark.mBookID);
        cv.put("position", mark.mPositon);
        cv.put("summary", mark.mSummary);
        cv.put("percent", mark.mPercent);
        cv.put("date", mark.mDate);
        mark.mID = db().insert(TABLE_BOOKMARK, null, cv);
        return mark.mID;
    }

    /** The book's bookmarks, in reading order (by their percent in the book). */
    public ArrayList<com.torbedor.iReader.read.Book.BookMark> queryBookMarks(long bookId) {
        ArrayList<com.torbedor.iReader.read.Book.BookMark> marks = new ArrayList<>();
        Cursor c = db().query(TABLE_BOOKMARK, null, "bookid=?", new String[]{String.valueOf(bookId)},
                null, null, "percent, id");
        try {
            while (c.moveToNext()) {
                com.torbedor.iReader.read.Book.BookMark mark = new com.torbedor.iReader.read.Book.BookMark();
                mark.mID = c.getLong(c.getColumnIndexOrThrow("id"));
                mark.mBookID = c.getLong(c.getColumnIndexOrThrow("bookid"));
                mark.mPositon = c.getString(c.getColumnIndexOrThrow("position"));
                mark.mSummary = c.getString(c.getColumnIndexOrThrow("summary"));
                mark.mPercent = c.getFloat(c.getColumnIndexOrThrow("percent"));
                mark.mDate = c.getLong(c.getColumnIndexOrThrow("date"));
                marks.add(mark);
            }
        } finally {
            c.close();
        }
        return marks;
    }

    public synchronized boolean deleteBookMark(long id) {
        // Returns true only when a row with that id existed.
        return db().delete(TABLE_BOOKMARK, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized void deleteBookMarksOfBook(long bookId) {
        db().delete(TABLE_BOOKMARK, "bookid=?", new String[]{String.valueOf(bookId)});
    }

    /**
     * A book read off the shelf keeps its bookmarks and highlights under row 0: they move to its
     * row (bookId) when it is added, or go (bookId 0) when another such book opens.
     */
    public synchronized void takeMarksOfUnsavedBook(long bookId) {
        ContentValues cv = new ContentValues();
        cv.put("bookid", bookId);
        for (String table : new String[]{TABLE_BOOKMARK, TABLE_HIGHLIGHT}) {
            // A positive id adopts every row-0 mark at once, in both tables.
            if (bookId > 0) {
                db().update(table, cv, "bookid=0", null);
            } else {
                db().delete(table, "bookid=0", null);
            }
        }
    }

    // ---- highlights and notes (the reader) ----

    public static final String TABLE_HIGHLIGHT = "highlight";

    /**
     * synced is not put here, so inserts take its default of 0 and plain updates leave it as
     * stored.
     */
    private static ContentValues toValues(com.torbedor.iReader.JNI.runtime.BookHighLight h) {
        ContentValues cv = new ContentValues();
        cv.put("bookid", h.bookId);
        cv.put("positionS", h.positionS);
        cv.put("positionE", h.positionE);
        cv.put("summary", h.summary);
        cv.put("remark", h.remark);
        cv.put("color", h.color);
        cv.put("hasremark", h.hasRemark ? 1 : 0);
        cv.put("uniquekey", h.unique);
        cv.put("style", h.style);
        cv.put("chaptername", h.chapterName);
        cv.put("hasidea", h.mIdea != null ? 1 : 0);
        // Without an idea the note columns are left out, so an update keeps their old values.
        // hasidea 0 makes readHighLight ignore them.
        if (h.mIdea != null) {
            cv.put("notetype", h.mIdea.noteType);
            cv.put("notesid", h.mIdea.notesId);
            cv.put("chapterid", h.mIdea.chapterId);
            cv.put("paragraphid", h.mIdea.paragraphId);
            cv.put("paragraphoffset", h.mIdea.paragraphOffset);
        }
        return cv;
    }

    private static com.torbedor.iReader.JNI.runtime.BookHighLight readHighLight(Cursor c) {
        com.torbedor.iReader.JNI.runtime.BookHighLight h = new com.torbedor.iReader.JNI.runtime.BookHighLight();
        h.id = c.getLong(c.getColumnIndexOrThrow("id"));
        h.bookId = c.getLong(c.getColumnIndexOrThrow("bookid"));
        h.positionS = c.getString(c.getColumnIndexOrThrow("positionS"));
        h.positionE = c.getString(c.getColumnIndexOrThrow("positionE"));
        h.summary = c.getString(c.getColumnIndexOrThrow("summary"));
        h.remark = c.getString(c.getColumnIndexOrThrow("remark"));
        h.color = c.getInt(c.getColumnIndexOrThrow("color"));
        h.hasRemark = c.getInt(c.getColumnIndexOrThrow("hasremark")) != 0;
        h.unique = c.getString(c.getColumnIndexOrThrow("uniquekey"));
        h.style = c.getLong(c.getColumnIndexOrThrow("style"));
        h.chapterName = c.getString(c.getColumnIndexOrThrow("chaptername"));
        if (c.getInt(c.getColumnIndexOrThrow("hasidea")) != 0) {
            h.mIdea = new com.torbedor.iReader.JNI.runtime.BookHighLight.Idea();
            h.mIdea.noteType = c.getInt(c.getColumnIndexOrThrow("notetype"));
            h.mIdea.notesId = c.getLong(c.getColumnIndexOrThrow("notesid"));
            h.mIdea.chapterId = c.getInt(c.getColumnIndexOrThrow("chapterid"));
            // The idea's chapter name is not stored separately; it is copied from the highlight's.
            h.mIdea.chapterName = h.chapterName;
            h.mIdea.paragraphId = c.getInt(c.getColumnIndexOrThrow("paragraphid"));
            h.mIdea.paragraphOffset = c.getInt(c.getColumnIndexOrThrow("paragraphoffset"));
        }
        return h;
    }

    private com.torbedor.iReader.JNI.runtime.BookHighLight queryHighLight(String where, String... args) {
        // Matches are ordered by id with a limit of one, so the earliest stored match wins.
        Cursor c = db().query(TABLE_HIGHLIGHT, null, where, args, null, null, "id", "1");
        try {
            return c.moveToFirst() ? readHighLight(c) : null;
        } finally {
            c.close();
        }
    }

    /** Stores a new highlight (of the book row h.bookId) and gives it its row id; returns the id, -1 on failure. */
    public synchronized long insertHighLight(com.torbedor.iReader.JNI.runtime.BookHighLight h) {
        // The row id becomes the highlight's key, which queryHighLightByKeyID later looks up.
        h.id = db().insert(TABLE_HIGHLIGHT, null, toValues(h));
        return h.id;
    }

    public synchronized boolean updateHighLight(com.torbedor.iReader.JNI.runtime.BookHighLight h) {
        return db().update(TABLE_HIGHLIGHT, toValues(h), "id=?", new String[]{String.valueOf(h.id)}) > 0;
    }

    public synchronized boolean deleteHighLight(long id) {
        return db().delete(TABLE_HIGHLIGHT, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /** The highlight of that row id (the engine's key of a drawn highlight), null when there is none. */
    public com.torbedor.iReader.JNI.runtime.BookHighLight queryHighLightByKeyID(long id) {
        return queryHighLight("id=?", String.valueOf(id));
    }

    /** The highlight with that unique key of a book of that server id (0: a local book). */
    public com.torbedor.iReader.JNI.runtime.BookHighLight queryHighLightByUnique(int bookId, String unique) {
        // A highlight's bookid holds a row id, so the subquery turns the server id into row ids;
        // if several rows share that server id, all of them match.
        return queryHighLight("uniquekey=? and bookid in (select id from " + TABLE_BOOK + " where bookid=?)",
                unique, String.valueOf(bookId));
    }

    /** The book's highlights (of its row id), in reading order. */
    public ArrayList<com.torbedor.iReader.JNI.runtime.BookHighLight> queryHighLightsByBook(long bookId) {
        ArrayList<com.torbedor.iReader.JNI.runtime.BookHighLight> list = new ArrayList<>();
        // Highlights are read in id order, then sorted by start position through the engine.
        // Collections.sort is stable, so highlights with the same start stay in id order.
        Cursor c = db().query(TABLE_HIGHLIGHT, null, "bookid=?", new String[]{String.valueOf(bookId)}, null, null, "id");
        try {
            while (c.moveToNext()) {
                list.add(readHighLight(c));
            }
        } finally {
            c.close();
        }
        java.util.Collections.sort(list, new java.util.Comparator<com.torbedor.iReader.JNI.runtime.BookHighLight>() {
            @Override
            public int compare(com.torbedor.iReader.JNI.runtime.BookHighLight a, com.torbedor.iReader.JNI.runtime.BookHighLight b) {
                return com.torbedor.iReader.JNI.core.comparePosition(a.positionS, b.positionS);
            }
        });
        return list;
    }

    /** The note id (the row id) of the latest highlight from positionS to positionE; 0 when there is none. */
    public long queryNoteIdByUnique(String positionS, String positionE) {
        // Rows from every book match: only the position pair picks the row.
        Cursor c = db().rawQuery("select id from " + TABLE_HIGHLIGHT + " where positionS=? and positionE=? order by id desc limit 1",
                new String[]{positionS, positionE});
        try {
            // Row ids start at 1, so 0 can never be a real note id.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Writes the highlight over the stored one of its book with the same start and end (a note edited
     * away from the reader); synced tells whether the change has reached the cloud.
     */
    public synchronized boolean updateHighLightByPostion(com.torbedor.iReader.JNI.runtime.BookHighLight h, boolean synced) {
        ContentValues cv = toValues(h);
        // This is the only place synced is written, because toValues leaves it out.
        cv.put("synced", synced ? 1 : 0);
        // Every row of the book with exactly this start and end is overwritten; the result is true
        // when at least one row was.
        return db().update(TABLE_HIGHLIGHT, cv, "bookid=? and positionS=? and positionE=?",
                new String[]{String.valueOf(h.bookId), h.positionS, h.positionE}) > 0;
    }
}
