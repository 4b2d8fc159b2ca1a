package com.vellelor.iReader.ui.activity.SelectBook;

/** A book of the first-run selection, as the server describes it: where to download it and what it is. */
public class BookInfo {
    public int bookId;
    /** 1: a book of chapter packs; others a single file. */
    public int bookType;
    /** The catalogue's type (2: a comic). */
    public int catalogType;
    public int genreId;
    public int orderId;
    public String downloadUrl;
    public String fileName;
    public String genreName;
    public boolean isEpubSerial;
}
