package com.torbedor.iReader.ui.view.themeDetail;

import android.support.annotation.NonNull;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Snaps the gallery so that one preview stands in the middle, moved by the offset (pixels). */
public class GallerySnapHelper extends PagerSnapHelper {

    private int mOffset;

    public void setOffset(int offset) {
        mOffset = offset;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = super.calculateDistanceToFinalSnap(layoutManager, targetView);
        if (out != null) {
            // Scrolling less by the offset leaves the preview's centre that many pixels right of
            // the middle. With an offset of 30 the centre stops 30 px to the right. The vertical
            // distance is unchanged.
            out[0] -= mOffset;
        }
        return out;
    }
}
