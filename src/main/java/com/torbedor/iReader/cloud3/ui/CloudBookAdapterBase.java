/*
 * Backs one cloud shelf tab's list. Subclasses supply the server's item type, the status button
 * and the row tap; this class handles rows, selection and deletion. Each item's mSelect flag is
 * the selection, and countChecked rebuilds the two public counters from it after each change
 * before notifyChecked passes them on. A delete goes to the server first, and the list changes
 * only when the callback reports success.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;
import java.util.List;

import cloudtask.BookDeleteHelper;
import shelfsync.ShelfBookManager;

/**
 * A list of the cloud shelf's tabs: one row an item (cover, name, author, a status button and a label); in edit
 * mode a tap selects a row, and the selected can be put on the shelf or deleted from the cloud.
 */
public abstract class CloudBookAdapterBase extends BaseAdapter {

    /**
     * Callbacks to the screen: the selection counts, whether the list became empty after items
     * left it, and every row tap, whether or not edit mode is on.
     */
    public interface BookSelectionListener {
        void onCheckedCountChanged(int checkedTotalCount, int checkedBKCount);

        void onDataChanged(boolean isEmpty);

        void onItemClick(View v);
    }

    /**
     * Kept on each recycled row under the tag_key tag, so getView finds the child views without
     * looking them up again; position is rewritten on each bind.
     */
    public static class ViewHolder {
        public int position;
        ImageView cover;
        ImageView check;
        TextView name;
        TextView author;
        TextView status;
        TextView label;
    }

    /**
     * editMode decides whether a row tap toggles the selection or calls onRowClick. The counts are
     * the number of selected items and how many of those are already on the shelf.
     */
    public boolean editMode;
    public int checkedTotalCount;
    public int checkedBookshelfCount;

    protected final Context mContext;
    protected List<CloudAlbumItem> mBooks = new ArrayList<>();
    private View.OnLongClickListener mLongClickListener;
    protected BookSelectionListener mSelectionListener;

    public CloudBookAdapterBase(Context context) {
        mContext = context;
    }

    /** The kind of item that the server deletes ("book", "album", "reserve"). */
    protected abstract String getCloudType();

    /** Sets the status button and the label of a row. */
    protected abstract void bindStatus(ViewHolder holder, CloudAlbumItem item);

    /** A tap on a row outside edit mode. */
    protected abstract void onRowClick(ViewHolder holder, CloudAlbumItem item);

    public void setLongClickListener(View.OnLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setSelectionListener(BookSelectionListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Takes a raw List so a list of any item subclass can be passed. The elements go into a new
     * ArrayList, so removals here leave the caller's list alone, and null becomes empty. Counts
     * are rebuilt from the items' own mSelect flags, which may already be set.
     */
    @SuppressWarnings("unchecked")
    public void setBooks(List books) {
        mBooks = books == null ? new ArrayList<CloudAlbumItem>() : new ArrayList<CloudAlbumItem>(books);
        countChecked();
        notifyDataSetChanged();
    }

    /** An item that no longer belongs to the list as it is filtered (bought, put on the shelf) leaves it. */
    public void updateBook(CloudAlbumItem book) {
        for (int i = 0; i < mBooks.size(); i++) {
            // Matches by book id rather than by object, so another instance of the same book still
            // finds its row. Only the first match is removed.
            if (mBooks.get(i).mBookId == book.mBookId) {
                mBooks.remove(i);
                countChecked();
                notifyDataSetChanged();
                if (mSelectionListener != null) {
                    mSelectionListener.onDataChanged(mBooks.isEmpty());
                }
                return;
            }
        }
    }

    public void updateBook(int position, CloudAlbumItem book) {
        if (position >= 0 && position < mBooks.size()) {
            mBooks.set(position, book);
            notifyDataSetChanged();
        }
    }

    /**
     * Only switches edit mode on; selection flags already on the items stay, and the listener
     * hears the counts as they stand.
     */
    public void enterEditMode() {
        editMode = true;
        notifyDataSetChanged();
        notifyChecked();
    }

    public void selectAll() {
        for (CloudAlbumItem item : mBooks) {
            item.mSelect = true;
        }
        countChecked();
        notifyDataSetChanged();
        notifyChecked();
    }

    public void deselectAll() {
        for (CloudAlbumItem item : mBooks) {
            item.mSelect = false;
        }
        countChecked();
        notifyDataSetChanged();
        notifyChecked();
    }

    private List<CloudAlbumItem> getSelected() {
        List<CloudAlbumItem> selected = new ArrayList<>();
        for (CloudAlbumItem item : mBooks) {
            if (item.mSelect) {
                selected.add(item);
            }
        }
        return selected;
    }

    /** The selected items that are not on the shelf go onto it; the callback hears 2 when done. */
    public void addToBookshelf(CloudFragment.StatusCallback callback) {
        // Items already on the shelf are skipped, so the manager gets only new ones. The callback
        // runs right after the manager call returns.
        List<CloudAlbumItem> add = new ArrayList<>();
        for (CloudAlbumItem item : getSelected()) {
            if (!item.mIsInBookShelf) {
                add.add(item);
            }
        }
        ShelfBookManager.getInstance().addBooks(add);
        countChecked();
        callback.onStatus(2);
    }

    /** Deletes the selected items from the user's cloud; the screen hears 70000 when the server has done it. */
    public void deleteSelected() {
        final List<CloudAlbumItem> selected = getSelected();
        // With nothing selected, no request is sent and no callback runs.
        if (selected.isEmpty()) {
            return;
        }
        // The selection is captured before the request, so on success the items removed are those
        // selected at call time.
        BookDeleteHelper.getInstance().deleteFromCloud(getCloudType(), selected, APP.getCurrHandler(), new CloudFragment.StatusCallback() {
            @Override
            public void onStatus(int status) {
                // Any status other than 1 counts as a failure: a toast is shown and the list stays
                // as it was.
                if (status != 1) {
                    APP.showToast(R.string.cloud_delete_fail);
                    return;
                }
                mBooks.removeAll(selected);
                countChecked();
                notifyDataSetChanged();
                if (mSelectionListener != null) {
                    mSelectionListener.onDataChanged(mBooks.isEmpty());
                }
                // Subclasses run their follow-up, such as reloading from the server, only after
                // the list is updated.
                onDeleted();
            }
        });
    }

    /** After the server deleted the selected items. */
    protected void onDeleted() {
    }

    /**
     * Example: three items with two selected, one of them on the shelf, give checkedTotalCount 2
     * and checkedBookshelfCount 1.
     */
    private void countChecked() {
        checkedTotalCount = 0;
        checkedBookshelfCount = 0;
        for (CloudAlbumItem item : mBooks) {
            if (item.mSelect) {
                checkedTotalCount++;
                checkedBookshelfCount += item.mIsInBookShelf ? 1 : 0;
            }
        }
    }

    private void notifyChecked() {
        if (mSelectionListener != null) {
            mSelectionListener.onCheckedCountChanged(checkedTotalCount, checkedBookshelfCount);
        }
    }

    @Override
    public int getCount() {
        return mBooks.size();
    }

    @Override
    public CloudAlbumItem getItem(int position) {
        return mBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.cloud_book_item, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) row.findViewById(R.id.cloudBookCover);
            holder.check = (ImageView) row.findViewById(R.id.cloud_item_check);
            holder.name = (TextView) row.findViewById(R.id.cloud_item_name);
            holder.author = (TextView) row.findViewById(R.id.cloud_item_author);
            holder.status = (TextView) row.findViewById(R.id.cloud_item_status);
            holder.label = (TextView) row.findViewById(R.id.cloud_item_label);
            // The holder goes under tag_key because the row's plain tag is overwritten with the
            // bound item below.
            row.setTag(R.id.tag_key, holder);
        } else {
            holder = (ViewHolder) row.getTag(R.id.tag_key);
        }
        final CloudAlbumItem item = mBooks.get(position);
        holder.position = position;
        // The row's plain tag is the bound item and cloud_item_position holds its index, so
        // listeners given the row view can tell which entry was touched.
        row.setTag(item);
        row.setTag(R.id.cloud_item_position, position);
        holder.cover.setTag(R.id.cloud_item_position, position);
        holder.cover.setImageDrawable(new DrawableCover(item.getBookName(), null));
        holder.name.setText(item.getBookName());
        holder.author.setText(item.mAuthor);
        holder.status.setTag(item);
        holder.status.setTag(R.id.cloud_item_position, position);
        // The check box shows only in edit mode. The status button is disabled then, after
        // bindStatus has run, so the row takes the taps.
        holder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.check.setImageResource(item.mSelect ? R.drawable.bookshelf_check_on : R.drawable.bookshelf_check_off);
        bindStatus(holder, item);
        holder.status.setEnabled(!editMode);
        row.setOnLongClickListener(mLongClickListener);
        // A new listener on each bind captures this item and holder, so a recycled row acts on
        // what it now shows. The selection listener hears the tap before any toggle.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectionListener != null) {
                    mSelectionListener.onItemClick(v);
                }
                if (editMode) {
                    item.mSelect = !item.mSelect;
                    countChecked();
                    notifyDataSetChanged();
                    notifyChecked();
                } else {
                    onRowClick(holder, item);
                }
            }
        });
        return row;
    }
}
