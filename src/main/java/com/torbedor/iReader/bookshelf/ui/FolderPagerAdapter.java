/*
 * Turns a list of folder names into pager pages. For the name at a position, instantiateItem
 * builds a ViewGridFolder, fills a ShelfAdapter with that folder's books read from DBAdapter, and
 * adds the grid to the pager. The grid itself is the page's key object. Because getItemPosition
 * always reports POSITION_NONE, setClassNames makes the pager drop and rebuild every page,
 * querying the database again.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/** The folder pager's pages: a grid of each folder's books, found by an id equal to its position. */
public class FolderPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private ArrayList<String> mClassNames;

    public FolderPagerAdapter(Context context, ArrayList<String> classNames) {
        mContext = context;
        mClassNames = classNames;
    }

    public void setClassNames(ArrayList<String> classNames) {
        mClassNames = classNames;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mClassNames == null ? 0 : mClassNames.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String className = mClassNames.get(position);
        ViewGridFolder grid = new ViewGridFolder(mContext, className);
        grid.setId(position);
        // -1 is GridView.AUTO_FIT and stretch mode 2 is STRETCH_COLUMN_WIDTH: as many columns of
        // the item width as fit, widened to fill the row.
        grid.setNumColumns(-1);
        grid.setColumnWidth(mContext.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        grid.setStretchMode(2);
        int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_horizontalSpacing);
        grid.setHorizontalSpacing(spacing);
        // The top padding is zero, so the first row sits at the grid's top; the sides and bottom
        // get the same spacing as between columns.
        grid.setPadding(spacing, 0, spacing, spacing);
        ShelfAdapter adapter = new ShelfAdapter(mContext);
        adapter.setCells(cells(className));
        grid.setAdapter(adapter);
        container.addView(grid);
        return grid;
    }

    /** One cell a book of the folder, in the folder's order. */
    static ArrayList<ShelfAdapter.Cell> cells(String className) {
        ArrayList<ShelfAdapter.Cell> cells = new ArrayList<>();
        for (BookItem item : DBAdapter.getInstance().queryBooksByClass(className)) {
            ArrayList<BookItemHolder> one = new ArrayList<>();
            one.add(new BookItemHolder(item));
            // A null folder marks the cell as a single book, so a folder page never shows a nested
            // folder.
            cells.add(new ShelfAdapter.Cell(null, one));
        }
        return cells;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // After a change, every page counts as gone, so no page built for an old name or position
        // is kept.
        return POSITION_NONE;
    }
}
