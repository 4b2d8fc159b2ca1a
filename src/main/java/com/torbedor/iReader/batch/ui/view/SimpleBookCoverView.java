/*
 * An image view for a book's cover; both constructors hand their arguments straight to
 * AppCompatImageView, so it behaves as that view does.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** A book's cover in a list or banner. */
public class SimpleBookCoverView extends AppCompatImageView {
    public SimpleBookCoverView(Context context) {
        super(context);
    }

    public SimpleBookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
