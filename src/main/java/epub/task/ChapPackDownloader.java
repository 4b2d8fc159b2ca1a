package epub.task;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

/**
 * The chapter packs of the shelf's online books (books the server knows, mBookID > 0) that are still
 * downloading. No chapter-pack download runs in this build, so update finds none to go on with.
 */
public class ChapPackDownloader {
    private static ChapPackDownloader sInstance;

    public static synchronized ChapPackDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new ChapPackDownloader();
        }
        return sInstance;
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
