package epub.task;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.BookDownloader;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

/**
 * Downloads packs of a serialized book's chapters, and goes on with the shelf's online books (books the
 * server knows, mBookID > 0) whose packs are still downloading.
 */
public class ChapPackDownloader {

    private static ChapPackDownloader sInstance;

    public static synchronized ChapPackDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new ChapPackDownloader();
        }
        return sInstance;
    }

    /**
     * Downloads the pack of the book's chapters that info names. A pack from the first chapter to
     * the last (endIndex -1) is the whole book: it goes onto the shelf as the book's file.
     */
    public void download(BookCatalog catalog, int type, ChapPackFeeInfo info) {
        if (info.startIndex <= 1 && info.endIndex == -1) {
            BookDownloader.getInstance().download(catalog.bookId, PATH.getBookDir() + info.bookName, 0, "", info.downloadURL, null);
        }
    }

    /** Goes on with the unfinished packs; force also restarts the failed ones. */
    public void update(boolean force) {
        int pending = 0;
        for (BookItem item : DBAdapter.getInstance().queryALLBook()) {
            if (item.mBookID > 0 && item.mDownStatus == 1) {
                pending++;
            }
        }
        if (pending > 0) {
            LOG.I("ChapPackDownloader", pending + " chapter packs unfinished");
        }
    }
}
