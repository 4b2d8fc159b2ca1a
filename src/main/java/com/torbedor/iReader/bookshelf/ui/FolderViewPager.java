package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The open folder's pager: one page (a ViewGridFolder) a folder, swiped from folder to folder. */
public class FolderViewPager extends ViewPager {
    /**
     * Set by the shelf; null until setBookShelfFragment is called, so readers must check.
     */
    private BookShelfFragment mFragment;

    public FolderViewPager(Context context) {
        super(context);
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookShelfFragment(BookShelfFragment fragment) {
        mFragment = fragment;
    }

    public BookShelfFragment getBookShelfFragment() {
        return mFragment;
    }
}
