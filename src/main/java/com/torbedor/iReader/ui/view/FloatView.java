package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/** A page's view that floats over its content (moved with the store's header); the outside offset shifts where it takes touches. */
public class FloatView extends FrameLayout {

    private int mOutsideOffset;

    public FloatView(Context context) {
        super(context);
    }

    /**
     * The offset is only stored here; the code that reads getOutsideOffset decides what it shifts.
     */
    public void setOutsideOffset(int offset) {
        mOutsideOffset = offset;
    }

    public int getOutsideOffset() {
        return mOutsideOffset;
    }
}
