package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.widget.ImageView;

/** The picture of a book that follows the finger while it is dragged. */
public class BookDragView extends ImageView {
    /**
     * Only this constructor exists, so the view is made in code and cannot be inflated from a
     * layout.
     */
    public BookDragView(Context context) {
        super(context);
    }
}
