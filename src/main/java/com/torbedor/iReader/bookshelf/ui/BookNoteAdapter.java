package com.torbedor.iReader.bookshelf.ui;

/** Whether the shelf's books show their notes' marks (the shelf turns them on when it is built). */
public class BookNoteAdapter {
    /**
     * Static, so one flag serves every shelf in the process; it stays false until setEnabled is
     * called.
     */
    private static boolean sEnabled;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }
}
