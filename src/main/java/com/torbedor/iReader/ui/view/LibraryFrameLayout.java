package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The store's content: the search bar goes out of sight upwards by the offset. */
public class LibraryFrameLayout extends FrameLayout {

    private int mOffset;

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAtTop() {
        return mOffset == 0;
    }

    /**
     * Scrolls the content, not the layout. Offset 0 is the top, which is what isAtTop reports.
     */
    public void setOffset(int offset) {
        mOffset = offset;
        scrollTo(0, offset);
    }
}
