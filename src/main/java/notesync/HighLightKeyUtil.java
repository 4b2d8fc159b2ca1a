package notesync;

import com.torbedor.iReader.read.Book.BookItem;

/** The keys under which a book, its bookmarks and its highlights are synced across devices. */
public class HighLightKeyUtil {

    /** The book's key: its server id, or its file's name for a local book. */
    public static String getBookUnique(BookItem item) {
        // A null item gives "", the same key as a local book with no file.
        if (item == null) {
            return "";
        }
        // A book ID of 0 or below counts as local. For example, "/sdcard/books/a.txt" gives
        // "a.txt".
        if (item.mBookID > 0) {
            return String.valueOf(item.mBookID);
        }
        String file = item.mFile == null ? "" : item.mFile;
        return file.substring(file.lastIndexOf('/') + 1);
    }

    public static String getMarkUnique(String bookUnique, String position) {
        // For example, book "12" and position "p" give "12_p".
        return bookUnique + "_" + position;
    }

    public static String getHighlightUnique(String bookUnique, String positionS, String positionE) {
        // Only the book is joined with "_". The start and end follow each other directly.
        return bookUnique + "_" + positionS + positionE;
    }

    /** A highlight's key (getHighlightUnique): the book's key, its start and end. */
    public static String getKey(String bookUnique, String positionS, String positionE) {
        return getHighlightUnique(bookUnique, positionS, positionE);
    }
}
