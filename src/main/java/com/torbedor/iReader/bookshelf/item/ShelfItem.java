package com.torbedor.iReader.bookshelf.item;

/**
 * A book as the reader hands it back to the shelf (message 1111115), for the open-book animation's
 * start point.
 */
public class ShelfItem {
    /** 1 for a book. */
    public int kind = 1;
    /**
     * Defaults to true, so an item built without setting it stays enabled.
     */
    public boolean enabled = true;
    public int resourceType;
    public String filePath;
    public String coverPath;
    public int type;
    public String name;
    public int bookId;
    public boolean inFolder;
}
