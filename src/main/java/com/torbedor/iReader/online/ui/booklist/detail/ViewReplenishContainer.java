package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.vellelor.iReader.shiguang.R;

/**
 * The bar under a book list that lets a reader add a book of theirs to it (where the owner allows
 * additions): it opens the book search for the list, request 28672 of its fragment.
 */
public class ViewReplenishContainer extends LinearLayout {
    public static final int REQUEST_ADD = 28672;
    private BookListDetailFragment mFragment;
    private String mBookListId;
    private String mBookListName;
    private View mAddView;

    public ViewReplenishContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated children exist only from here on, so the click is wired here and not in the
        // constructor; the layout must hold booklist_replenish_add_tv.
        mAddView = findViewById(R.id.booklist_replenish_add_tv);
        mAddView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until setFragment and setBookListIdAndName have been called.
                if (mFragment == null || mBookListId == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), ActivityBookListAddBook.class);
                // The id is sent as an int, so it must be a decimal number.
                intent.putExtra("BOOK_LIST_ID", Integer.parseInt(mBookListId));
                intent.putExtra("FROM_SOURCE", 1);
                intent.putExtra("BOOK_LIST_NAME", mBookListName);
                // Started from the fragment so the result reaches the fragment's onActivityResult.
                mFragment.startActivityForResult(intent, REQUEST_ADD);
            }
        });
    }

    public void setFragment(BookListDetailFragment fragment) {
        mFragment = fragment;
    }

    public void setBookListIdAndName(String id, String name) {
        mBookListId = id;
        mBookListName = name;
    }

    /**
     * Valid only after inflation; before it, mAddView is null.
     */
    public void setReplenishVisibility(int visibility) {
        mAddView.setVisibility(visibility);
    }

    public void onAddBookResult(boolean added) {
        if (added) {
            APP.showToast(R.string.booklist_replenish_added);
        }
    }

    /** A result that the container's fragment passes on (request 1): a book added elsewhere. */
    public void handleActivityResult(Intent data) {
        // Any returned data counts as an added book; a null intent shows nothing.
        onAddBookResult(data != null);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    }
}
