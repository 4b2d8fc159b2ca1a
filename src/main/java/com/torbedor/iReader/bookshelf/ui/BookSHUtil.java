package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.SPHelper;

/** Small helpers of the shelf: its sort setting and taking views out of their parents. */
public class BookSHUtil {
    /** The shelf's sort: 0 by the user's own order, 1 by the time books were read. */
    public static final String KEY_SHELF_SORT = "shelf_sort_type";
    public static final int SORT_ORDER = 0;
    public static final int SORT_TIME = 1;

    /**
     * A missing key reads as SORT_ORDER, so the user's own order is the default; any stored value
     * but 1 is not time sort.
     */
    public static boolean isTimeSort() {
        return SPHelper.getInstance().getInt(KEY_SHELF_SORT, SORT_ORDER) == SORT_TIME;
    }

    /** Takes a view out of its parent, if it has one. */
    public static void removeFromParent(View view) {
        // A view must leave its parent before another ViewGroup can add it, or Android throws; a
        // null or parentless view is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Stops a view's animation and takes it out of its parent. */
    public static void releaseView(View view) {
        if (view != null) {
            view.clearAnimation();
            removeFromParent(view);
        }
    }
}
