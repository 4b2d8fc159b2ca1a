package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

/** A book whose paragraphs can be marked ("划重点") as a whole. */
public interface HighlightableBook {
    /** The highlight of the paragraph that the engine has selected, with its remark and colour. */
    BookHighLight createHighlight(String remark, int color, boolean save);
}
