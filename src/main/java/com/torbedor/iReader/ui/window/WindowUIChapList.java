package com.torbedor.iReader.ui.window;

/**
 * What the catalogue window remembers while a book is open: its tab and, for the bookmark and
 * note tabs, the first row shown and its offset. The reader resets them when it opens a book.
 */
public class WindowUIChapList {
    /**
     * These are the values that gTabIndex takes.
     */
    public static final int CHAPTER_INDEX = 0;
    public static final int BOOKMARK_INDEX = 1;
    public static final int NOTES_INDEX = 2;

    /**
     * Static fields outlive the window, so they last across its openings until the reader resets
     * them.
     */
    public static int gTabIndex = CHAPTER_INDEX;
    public static int gMarkLastIndex;
    public static int gMarkLastOffset;
    public static int gNotesLastIndex;
    public static int gNotesLastOffset;
}
