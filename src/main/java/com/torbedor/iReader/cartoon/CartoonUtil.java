package com.torbedor.iReader.cartoon;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.cartoon.ui.ActivityCartoon;

/** The cartoon (comic) resources: they are read online in the comic reader and need no book file. */
public class CartoonUtil {
    public static final int RES_TYPE_CARTOON = 2;
    /** BookItem.mType of a comic book on the shelf (the cloud shelf puts one in with it). */
    public static final int BOOK_TYPE_CARTOON = 5;

    public static boolean isCartoonResType(int resType) {
        return resType == RES_TYPE_CARTOON;
    }

    /** The comic reader's intent for that comic, from its first chapter. */
    public static Intent getOpenIntent(Context context, int bookId, String bookName) {
        // The id goes as text because ActivityCartoon reads it with getStringExtra. With no
        // chapter extra, the reader starts at chapter 1.
        return new Intent(context, ActivityCartoon.class)
                .putExtra(ActivityCartoon.EXTRA_BOOK_ID, String.valueOf(bookId))
                .putExtra(ActivityCartoon.EXTRA_BOOK_NAME, bookName);
    }
}
