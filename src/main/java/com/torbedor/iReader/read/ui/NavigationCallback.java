package com.torbedor.iReader.read.ui;

import android.view.KeyEvent;

/** A navigation in progress that takes the reader's keys first. */
public interface NavigationCallback {
    /**
     * Return true when the navigation consumed the key, so the reader does not handle it.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);
}
