package booktype;

import com.torbedor.iReader.read.Book.BookModel;

/** The name of a book's kind, as the reader reports it. */
public class BookTypeHelper {

    public static String getTypeName(int type) {
        // Every kind other than txt and epub reports "other".
        switch (type) {
            case BookModel.TYPE_TXT:
                return "txt";
            case BookModel.TYPE_EPUB:
                return "epub";
            default:
                return "other";
        }
    }
}
