/*
 * Singleton that builds the shelf's list of cells from the database and keeps the playing-book
 * mark on them. reload loads every book into a map keyed by row id. It then walks the shelf-item
 * cursor in its order, turning each folder row into a cell of that class's books and each book row
 * into a one-book cell, and sorts by read time when the time sort is on. getCells returns the list
 * built by the last reload, and updatePlayState edits the holders in that list in place. The
 * methods touching the cells are synchronized on the instance.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.ShelfAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The shelf's cells as the database holds them (books and folders in shelf order), and the shelf's shared state. */
public class BookShelfManager {
    private static BookShelfManager sInstance;
    /** The height of the ad bar under the shelf, 0 without one. */
    public int adHeight;
    private ArrayList<ShelfAdapter.Cell> mCells = new ArrayList<>();
    private int mBookCount;
    private int mPlayingBookId;

    public static synchronized BookShelfManager getInstance() {
        if (sInstance == null) {
            sInstance = new BookShelfManager();
        }
        return sInstance;
    }

    /** Reads the shelf again from the database. */
    public synchronized void reload() {
        DBAdapter db = DBAdapter.getInstance();
        // The map lets each book row find its BookItem without a query per row. The same list also
        // gives mBookCount, which therefore counts hidden books and books inside folders.
        Map<Long, BookItem> books = new HashMap<>();
        ArrayList<BookItem> all = db.queryALLBook();
        for (BookItem item : all) {
            books.put(item.mID, item);
        }
        ArrayList<ShelfAdapter.Cell> cells = new ArrayList<>();
        Cursor c = db.queryShelfItems();
        try {
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndexOrThrow("shelfItemType"));
                ShelfAdapter.Cell cell;
                if (type == DBAdapter.SHELF_ITEM_FOLDER) {
                    String folder = c.getString(c.getColumnIndexOrThrow("shelfItemClass"));
                    // A folder's readTime becomes the latest read time among its books, so the
                    // folder sorts where its most recently read book would. An empty folder keeps
                    // the Cell's starting value.
                    ArrayList<BookItem> inFolder = db.queryBooksByClass(folder);
                    cell = new ShelfAdapter.Cell(folder, holders(inFolder));
                    for (BookItem item : inFolder) {
                        cell.readTime = Math.max(cell.readTime, item.mReadTime);
                    }
                } else {
                    BookItem item = books.get(c.getLong(c.getColumnIndexOrThrow("shelfItemId")));
                    // Book rows whose book is missing from the map, or is marked hidden, produce
                    // no cell, so the cell list can be shorter than the cursor.
                    if (item == null || item.mShelfHide) {
                        continue;
                    }
                    ArrayList<BookItem> one = new ArrayList<>();
                    one.add(item);
                    cell = new ShelfAdapter.Cell(null, holders(one));
                    cell.readTime = item.mReadTime;
                }
                cells.add(cell);
            }
        } finally {
            // Closing in finally releases the cursor even when getColumnIndexOrThrow throws
            // because a column is missing.
            c.close();
        }
        if (BookSHUtil.isTimeSort()) {
            // Sorts newest first: read times 5, 9 and 7 come out as 9, 7, 5. Collections.sort is
            // stable, so cells with equal times keep their cursor order.
            Collections.sort(cells, (a, b) -> Long.compare(b.readTime, a.readTime));
        }
        // The new list replaces the old one in a single assignment, so a caller still holding the
        // list from an earlier getCells keeps the old cells.
        mCells = cells;
        mBookCount = all.size();
    }

    private ArrayList<BookItemHolder> holders(ArrayList<BookItem> items) {
        ArrayList<BookItemHolder> list = new ArrayList<>();
        for (BookItem item : items) {
            BookItemHolder holder = new BookItemHolder(item);
            // A bookId of 0 never counts as playing. Without this, every book with no server id
            // would be marked while mPlayingBookId is 0, which means nothing is playing.
            holder.isPlaying = holder.bookId != 0 && holder.bookId == mPlayingBookId;
            list.add(holder);
        }
        return list;
    }

    public synchronized ArrayList<ShelfAdapter.Cell> getCells() {
        return mCells;
    }

    /** All the books of the shelf, in folders or not. */
    public synchronized int getBookCount() {
        return mBookCount;
    }

    public synchronized void updatePlayState(int bookId, boolean isPlay) {
        // Stopping clears the id whatever bookId is passed: updatePlayState(42, false) unmarks the
        // playing book even if it is not 42. Holders made by a later reload pick the id up through
        // holders().
        mPlayingBookId = isPlay ? bookId : 0;
        for (ShelfAdapter.Cell cell : mCells) {
            for (BookItemHolder holder : cell.books) {
                holder.isPlaying = holder.bookId != 0 && holder.bookId == mPlayingBookId;
            }
        }
    }

    /** The guide to the cloud shelf's sync; shown by the cloud shelf, which owns its view. */
    public void showCloudSyncGuide() {
    }

    public void hideCloudSyncGuide() {
    }
}
