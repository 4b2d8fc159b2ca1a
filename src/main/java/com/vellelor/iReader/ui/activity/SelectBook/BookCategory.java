package com.vellelor.iReader.ui.activity.SelectBook;

/** A book that the server offers for a chosen category. */
public class BookCategory {
    public String categoryName;
    public BookInfo book;
}
