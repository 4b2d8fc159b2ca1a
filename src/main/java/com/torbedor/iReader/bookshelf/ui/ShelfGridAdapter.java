package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;

import com.torbedor.iReader.bookshelf.manager.BookShelfManager;

/** The shelf's own grid: its books and folders as BookShelfManager last read them. */
public class ShelfGridAdapter extends ShelfAdapter {
    public ShelfGridAdapter(Context context) {
        super(context);
    }

    /** Reads the shelf from the database again and shows it. */
    public void refresh() {
        // Reload first: getCells gives what the manager last read.
        BookShelfManager.getInstance().reload();
        setCells(BookShelfManager.getInstance().getCells());
    }
}
