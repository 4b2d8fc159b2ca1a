package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;

/** The book-list detail's presenter; the fragment makes its own requests. */
public class BookListPresenter extends FragmentPresenter<BookListDetailFragment> {
    /**
     * All logic sits in the fragment; this only binds the type.
     */
    public BookListPresenter(BookListDetailFragment view) {
        super(view);
    }
}
