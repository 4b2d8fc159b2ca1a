package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * The reader's activity, as small as the shelf needs it to start a book (the reader's issue fills
 * it with BookBrowserFragment): the intent extra that names the book's file.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {
    public static final String KEY_BOOK_PATH = "FilePath";
}
