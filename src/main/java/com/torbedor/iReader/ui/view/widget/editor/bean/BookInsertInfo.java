package com.torbedor.iReader.ui.view.widget.editor.bean;

/** A book put into the editor's text: its id, name, author and cover. */
public class BookInsertInfo {
    /**
     * Stored as the first field of the book link; loadCache reads it back with Integer.parseInt.
     */
    public int bookId;
    public String bookName;
    public String author;
    public String pic;
}
