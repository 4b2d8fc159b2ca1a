package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

/** A book in a book list's detail: one of the list's books, or one that others added (a replenish book). */
public abstract class AbsBeanDetail implements Serializable {
    /**
     * The fields both kinds share; the parser fills them from a book's JSON.
     */
    public String mBookId;
    public String mBookName;
    public String mAuthor;
    public String mBookCoverUrl;
}
