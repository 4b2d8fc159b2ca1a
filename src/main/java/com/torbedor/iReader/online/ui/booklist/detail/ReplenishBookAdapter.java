/*
 * Binds the books other readers added to a list, each a BeanReplenishBook, into the same
 * booklist_detail_item rows as the list's own books, with the note line naming who added it.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/** The books that readers added to a book list, each with who added it. */
public class ReplenishBookAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<AbsBeanDetail> mBooks;

    public ReplenishBookAdapter(Activity activity, ArrayList<AbsBeanDetail> books, String bookListId, String bookListName,
                                String canAdd) {
        mActivity = activity;
        // The caller's list is kept, not copied.
        mBooks = books;
    }

    @Override
    public int getCount() {
        return mBooks.size();
    }

    @Override
    public AbsBeanDetail getItem(int position) {
        return mBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.booklist_detail_item, parent, false);
        // Every item must be a BeanReplenishBook, or the cast throws.
        BeanReplenishBook book = (BeanReplenishBook) mBooks.get(position);
        ((TextView) row.findViewById(R.id.booklist_item_name_tv)).setText(book.mBookName);
        ((TextView) row.findViewById(R.id.booklist_item_author_tv)).setText(book.mAuthor);
        ((TextView) row.findViewById(R.id.booklist_item_note_tv)).setText(
                mActivity.getString(R.string.booklist_replenish_by, book.mNickName));
        return row;
    }
}
