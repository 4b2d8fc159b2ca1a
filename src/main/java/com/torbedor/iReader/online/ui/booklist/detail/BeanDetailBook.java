package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

/** One of a book list's books, with the owner's note on it (its description). */
public class BeanDetailBook extends AbsBeanDetail {
    public String mBookIntruduce;
    public int mLikeNum;
    public String mLikeAble;
    /** A note changed on the edit screen, sent with the list's next update. */
    public Temp temp = new Temp();

    public static class Temp implements Serializable {
        /**
         * Only a book with changed set sends its description in updateBookList's book_notes.
         */
        public boolean changed;
        public String description;
    }
}
