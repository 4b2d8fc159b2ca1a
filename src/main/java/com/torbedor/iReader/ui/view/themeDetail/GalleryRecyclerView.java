package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** The skin's preview gallery: a horizontal row of previews, one snapped to the middle. */
public class GalleryRecyclerView extends RecyclerView {

    /**
     * Adds no behaviour of its own; each constructor only passes its arguments through to
     * RecyclerView.
     */
    public GalleryRecyclerView(Context context) {
        super(context);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
