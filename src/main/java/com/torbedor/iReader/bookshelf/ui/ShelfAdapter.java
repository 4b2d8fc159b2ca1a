package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.bookshelf.item.BookItemHolder;

import java.util.ArrayList;

/** The cells of a shelf grid (the shelf's own, or an open folder's). */
public class ShelfAdapter extends BaseAdapter {

    /** A cell: one book, or a folder (its name) with its books. */
    public static class Cell {
        public final String folder;
        public final ArrayList<BookItemHolder> books;
        public long readTime;

        public Cell(String folder, ArrayList<BookItemHolder> books) {
            this.folder = folder;
            this.books = books;
        }
    }

    public interface FolderItemSelectListener {
        /** A book of an open folder was checked or unchecked while editing. */
        void onFolderItemSelected(int position, boolean checkState);
    }

    protected final Context mContext;
    protected ArrayList<Cell> mCells = new ArrayList<>();
    private FolderItemSelectListener mSelectListener;

    public ShelfAdapter(Context context) {
        mContext = context;
    }

    public void setCells(ArrayList<Cell> cells) {
        mCells = cells;
        notifyDataSetChanged();
    }

    public void setOnItemSelectListener(FolderItemSelectListener listener) {
        mSelectListener = listener;
    }

    /** Checks or unchecks the books of the cell while editing; the folder's listener hears of it. */
    public void toggleSelected(int position) {
        Cell cell = getItem(position);
        ShelfManager manager = ShelfManager.getInstance();
        // If any book of the cell is unchecked the whole cell gets checked; only a fully checked
        // cell is unchecked. With 2 of 3 checked, all 3 end checked.
        boolean check = false;
        for (BookItemHolder holder : cell.books) {
            if (!manager.isSelected(holder)) {
                check = true;
            }
        }
        // A cell with no books leaves the selection as it was and reports false.
        for (BookItemHolder holder : cell.books) {
            if (check) {
                manager.addSelected(holder);
            } else {
                manager.removeSelected(holder);
            }
        }
        // The grid is told first, then the listener hears the cell's new state.
        notifyDataSetChanged();
        if (mSelectListener != null) {
            mSelectListener.onFolderItemSelected(position, check);
        }
    }

    @Override
    public int getCount() {
        return mCells.size();
    }

    @Override
    public Cell getItem(int position) {
        // Throws for a position outside the cells.
        return mCells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses only a BookImageView; any other view is replaced.
        BookImageView view = convertView instanceof BookImageView ? (BookImageView) convertView : new BookImageView(mContext);
        // Every mode but Normal binds the cell in its editing form.
        view.bind(getItem(position), ShelfManager.getInstance().getShelfMode() != BookShelfFragment.ShelfMode.Normal);
        return view;
    }
}
