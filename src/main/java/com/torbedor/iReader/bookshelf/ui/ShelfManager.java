package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.bookshelf.item.BookItemHolder;

import java.util.LinkedHashMap;

/** The shelf's mode (normal or editing) and the books selected while editing, by row id. */
public class ShelfManager {
    private static ShelfManager sInstance;
    /** Set when the selection changed behind an open book-detail dialog. */
    public boolean needRefresh;
    private BookShelfFragment.ShelfMode mShelfMode = BookShelfFragment.ShelfMode.Normal;
    /**
     * Keyed by row id, so selecting a book twice keeps one entry; insertion order is kept.
     */
    private final LinkedHashMap<Long, BookItemHolder> mSelected = new LinkedHashMap<>();

    /**
     * Synchronized so two threads never make two instances.
     */
    public static synchronized ShelfManager getInstance() {
        if (sInstance == null) {
            sInstance = new ShelfManager();
        }
        return sInstance;
    }

    public void reset() {
        // The mode stays; only the selection and the refresh flag clear.
        mSelected.clear();
        needRefresh = false;
    }

    public BookShelfFragment.ShelfMode getShelfMode() {
        return mShelfMode;
    }

    public void setShelfMode(BookShelfFragment.ShelfMode mode) {
        mShelfMode = mode;
    }

    public LinkedHashMap<Long, BookItemHolder> getSelectedBooks() {
        // The live map, not a copy: changes through it change the selection.
        return mSelected;
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    public boolean isSelected(BookItemHolder holder) {
        return holder != null && mSelected.containsKey(holder.id);
    }

    public void addSelected(BookItemHolder holder) {
        if (holder != null) {
            mSelected.put(holder.id, holder);
        }
    }

    public void removeSelected(BookItemHolder holder) {
        if (holder != null) {
            mSelected.remove(holder.id);
        }
    }

    /** Whether a selected book is a local file (no server id), which a book list cannot hold. */
    public boolean isSelectVoiceOrLocal() {
        for (BookItemHolder holder : mSelected.values()) {
            // A bookId of 0 or below, such as -1, returns true at once.
            if (holder.bookId <= 0) {
                return true;
            }
        }
        return false;
    }
}
