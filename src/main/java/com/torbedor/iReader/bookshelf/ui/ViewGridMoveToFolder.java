package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of folders that the selected books can move into. */
public class ViewGridMoveToFolder extends GridView {
    /**
     * Adds nothing to GridView; both constructors just pass through.
     */
    public ViewGridMoveToFolder(Context context) {
        super(context);
    }

    public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
