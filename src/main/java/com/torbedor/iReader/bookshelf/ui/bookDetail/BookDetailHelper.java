/*
 * Builds and shows an alert dialog for one shelf item. Its title is the item's name and its
 * message is formatted from the item's path and read fraction. It returns the dialog so the caller
 * can dismiss it later.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.vellelor.iReader.shiguang.R;

/** The dialog with a selected book's details: name, file and progress. */
public class BookDetailHelper {
    private final Activity mActivity;

    public BookDetailHelper(Activity activity) {
        mActivity = activity;
    }

    public Dialog show(BookItemHolder holder) {
        // readPercent is taken as a fraction, so 0.456 becomes 45.6 and rounds to 46 for the
        // string's percent.
        String msg = mActivity.getString(R.string.bookshelf_detail_text, holder.bookPath, Math.round(holder.readPercent * 100));
        Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(holder.bookName).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        return dialog;
    }
}
