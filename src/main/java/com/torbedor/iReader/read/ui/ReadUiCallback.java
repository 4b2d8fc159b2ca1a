package com.torbedor.iReader.read.ui;

import android.graphics.RectF;

/** What the page's highlighter tells the reader: where the picture of an inserted page lies. */
public interface ReadUiCallback {
    /**
     * Called with the rectangle the picture of an inserted page covers.
     */
    void setImgRect(RectF imgRect);
}
