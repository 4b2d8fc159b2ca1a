package com.torbedor.iReader.read.ui;

import android.view.KeyEvent;

/** A chapter navigator shown over the page, which takes the keys while it shows. */
public interface ChapterNavigator {
    boolean isShowing();

    /**
     * Return true when the navigator consumed the key.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);
}
