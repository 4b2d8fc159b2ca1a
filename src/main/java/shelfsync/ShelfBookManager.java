/*
 * For each cloud book, adds a row to the shelf's book table when none has its id, then marks the
 * cloud item as on the shelf. An empty list adds nothing.
 */
package shelfsync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.List;

/** Puts cloud books on the device's shelf (the shelf's book table), each once, at the shelf's end. */
public class ShelfBookManager {
    private static final ShelfBookManager sInstance = new ShelfBookManager();

    public static ShelfBookManager getInstance() {
        return sInstance;
    }

    public void addBooks(List<? extends CloudAlbumItem> books) {
        DBAdapter db = DBAdapter.getInstance();
        for (CloudAlbumItem book : books) {
            // A book already in the table is not inserted again, but it is still marked as on the
            // shelf below.
            if (db.queryBookIDWithoutPath(book.mBookId, null) == null) {
                BookItem item = new BookItem();
                item.mBookID = book.mBookId;
                item.mName = book.getBookName();
                item.mAuthor = book.mAuthor;
                item.mFile = book.getFilePath();
                item.mType = 1;
                db.insertBook(item);
            }
            book.mIsInBookShelf = true;
        }
    }
}
