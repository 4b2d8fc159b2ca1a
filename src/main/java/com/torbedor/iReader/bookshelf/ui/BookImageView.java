package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.shiguang.R;

/** A book's cell on the shelf: the size of its cover, which the open-book animation closes back to. */
public class BookImageView {
    public static final int BOOK_WIDTH = APP.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with);
    public static final int BOOK_HEIGHT = BOOK_WIDTH * 4 / 3;
}
