/*
 * Binds BeanDetailBook rows for a book list into booklist_detail_item views, showing name, author
 * and a note that is hidden when empty. On the edit screen a tap on a row opens
 * ActivityDetailEdit's note editor for that book, unless setUpdating has locked edits.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/** The book list's books: name, author and the owner's note; on the edit screen a tap edits the note. */
public class BookListDetailAdapter extends BaseAdapter {
    private final ArrayList<AbsBeanDetail> mBooks;
    private final Activity mActivity;
    private final boolean mEdit;
    private int mType;
    private boolean mUpdating;

    public BookListDetailAdapter(CoverFragmentManager manager, ArrayList<AbsBeanDetail> books, Activity activity,
                                 boolean edit, String bookListId) {
        // The caller's list is kept, not copied, so addData grows that same list.
        mBooks = books;
        mActivity = activity;
        mEdit = edit;
    }

    public void addData(ArrayList<AbsBeanDetail> books) {
        mBooks.addAll(books);
    }

    /** The list's type (2 is a request for books, which asks readers to add theirs). */
    public void setType(int type) {
        mType = type;
    }

    /** While the list's update is sent, the notes can't be edited. */
    public void setUpdating(boolean updating) {
        mUpdating = updating;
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
        // Every item must be a BeanDetailBook; any other AbsBeanDetail throws ClassCastException
        // here.
        final BeanDetailBook book = (BeanDetailBook) mBooks.get(position);
        ((TextView) row.findViewById(R.id.booklist_item_name_tv)).setText(book.mBookName);
        ((TextView) row.findViewById(R.id.booklist_item_author_tv)).setText(book.mAuthor);
        TextView note = (TextView) row.findViewById(R.id.booklist_item_note_tv);
        note.setText(book.mBookIntruduce);
        // A reused row may have hidden its note, so visibility is set on every bind.
        note.setVisibility(TextUtils.isEmpty(book.mBookIntruduce) ? View.GONE : View.VISIBLE);
        if (mEdit) {
            // Set on every bind so a reused row opens the note of the book it now shows.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mUpdating is read at tap time, so a tap during an update does nothing;
                    // outside ActivityDetailEdit a tap does nothing either.
                    if (!mUpdating && mActivity instanceof ActivityDetailEdit) {
                        ((ActivityDetailEdit) mActivity).showIntroEditWindow(book);
                    }
                }
            });
        }
        return row;
    }
}
