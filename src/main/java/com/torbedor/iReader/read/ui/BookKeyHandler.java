package com.torbedor.iReader.read.ui;

import android.view.KeyEvent;

/** A handler that takes the reader's keys before the page does (none is set by default). */
public interface BookKeyHandler {
    /**
     * Return true when the key is consumed, so the page does not act on it.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);
}
