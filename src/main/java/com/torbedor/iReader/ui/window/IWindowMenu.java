package com.torbedor.iReader.ui.window;

import android.view.View;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/** A tap on an item of a menu window's grid; the view is the item's own. */
public interface IWindowMenu {
    /**
     * Unlike the long press this has no default, so every menu must handle taps.
     */
    void onClickItem(MenuItem item, View view);

    /** A long press on an item; the menus that have no long-press action leave it alone. */
    default void onLongClickItem(MenuItem item, View view) {
    }
}
