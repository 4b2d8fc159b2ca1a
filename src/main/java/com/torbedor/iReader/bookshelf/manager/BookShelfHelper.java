package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;

/** Keeps the shelf in step with the database when the shelf comes back to the front. */
public class BookShelfHelper {
    public static void checkShelf(Activity activity) {
        // A null or finishing screen skips the reload.
        if (activity != null && !activity.isFinishing()) {
            BookShelfManager.getInstance().reload();
        }
    }
}
