package com.torbedor.iReader.ui.extension.pop.item;

import android.view.View;

/** An item of a menu: its id, name, icon and visibility (a View visibility). */
public class MenuItem {
    public int mId;
    public String mName;
    public int mImageId;
    /**
     * The item shows unless this is set to another View visibility.
     */
    public int mVISIBLE = View.VISIBLE;

    public MenuItem(String name, int imageId, int id) {
        mName = name;
        mImageId = imageId;
        mId = id;
    }
}
