package com.torbedor.iReader.ui.view.widget.titlebar;

import android.view.View;

/** An icon item of a title bar's menu, with the view that shows it. */
public class ImageMenu {
    /**
     * Set once by the constructor; nothing here replaces it.
     */
    private View mMenuView;

    public ImageMenu(View menuView) {
        mMenuView = menuView;
    }

    public View getMenuView() {
        return mMenuView;
    }
}
