package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookModel;

/**
 * The book view under the store's web windows: a window over the reader moves the page down
 * (translationY); the page comes back to its place when the reader shows again.
 */
public class BookCityHelper {
    private final BookView mBookView;

    public BookCityHelper(Activity_BookBrowser_TXT activity, BookView bookView, HighLighter highLighter,
                          LayoutCore core, BookModel book) {
        mBookView = bookView;
    }

    /** Moves the page back to its place over the given number of animation steps (0: at once). */
    public void resetPosition(int steps) {
        if (mBookView == null) {
            return;
        }
        // A zero or negative count puts the page back at once, with no animation.
        if (steps <= 0) {
            mBookView.setTranslationY(0);
        } else {
            // Each step is 200 ms: 3 steps take 600 ms.
            mBookView.animate().translationY(0).setDuration(200L * steps).start();
        }
    }

    /** The add-to-shelf dialog covers the page: it stands in its place under the dialog. */
    public void onAddShelfDialogShown() {
        resetPosition(0);
    }
}
