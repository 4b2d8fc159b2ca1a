package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

/** Opens the screen that a start leads to. */
public class AppStateHelper {

    /** Starts target from activity; without a target the main screen opens. */
    public static void openTarget(Activity activity, Intent target) {
        // Without an activity to start from, nothing opens.
        if (activity == null) {
            return;
        }
        Intent intent = target;
        // An intent that names neither a component nor an action cannot start anything, so the
        // main screen opens instead and gets that intent's extras.
        if (intent == null || (intent.getComponent() == null && intent.getAction() == null)) {
            intent = new Intent(activity, ActivityBookShelf.class);
            if (target != null) {
                intent.putExtras(target);
            }
        }
        activity.startActivity(intent);
    }

    // ---- the bookshelf ----

    /** 0 a plain start; 1 back from the background; 2 restored after the system ended the app. */
    private static int sState;
    /** The book that was open when the app went to the background (its path, in SPHelperTemp). */
    public static final String KEY_RECOVER_BOOK = "state_recover_book";

    public static int getState() {
        return sState;
    }

    public static void setState(int state) {
        sState = state;
    }

    /** The shelf's holder of the book that was open before the restore, or null. */
    public static com.torbedor.iReader.bookshelf.item.BookItemHolder getRecoverHolder(com.torbedor.iReader.app.ui.ActivityBase activity) {
        // This is the path saved when the app went to the background, or null when none was saved.
        String path = com.torbedor.iReader.DB.SPHelperTemp.getInstance().getString(KEY_RECOVER_BOOK, null);
        com.torbedor.iReader.read.Book.BookItem item = com.torbedor.iReader.DB.DBAdapter.getInstance().queryBook(path);
        // When no book is found for the path, there is no holder.
        return item == null ? null : new com.torbedor.iReader.bookshelf.item.BookItemHolder(item);
    }
}
