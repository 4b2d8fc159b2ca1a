package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/** A nested scroll view that a store channel's native page may scroll in. */
public class CustomNestedScrollView extends NestedScrollView {
    /**
     * Adds nothing to NestedScrollView; only the type differs.
     */
    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
