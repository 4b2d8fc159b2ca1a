package bookopen;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

/**
 * Opens a cloud book: a comic in the comic reader, else the one on the device in the reader (one
 * that isn't on the shelf as a cloud book, with its id); the result comes back with the request code.
 */
public class CloudBookOpener {

    public static void open(CloudAlbumItem book, Activity activity, int requestCode) {
        // A null activity does nothing; book must not be null.
        if (activity == null) {
            return;
        }
        Intent intent;
        // Comics open by book id and name, not by file path.
        if (CartoonUtil.isCartoonResType(book.mResType)) {
            intent = CartoonUtil.getOpenIntent(activity, book.mBookId, book.getBookName());
        } else {
            intent = new Intent(activity, Activity_BookBrowser_TXT.class);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, book.getFilePath());
            // A book already on the shelf under this path opens as a shelf book, without the cloud
            // id and flag.
            if (DBAdapter.getInstance().queryBook(book.getFilePath()) == null) {
                // on the device but not on the shelf: the reader asks on leaving to add it
                intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_ID, String.valueOf(book.mBookId));
                intent.putExtra(Activity_BookBrowser_TXT.KEY_CLOUD_BOOK, true);
            }
        }
        // The reader's result comes back to this activity with requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
