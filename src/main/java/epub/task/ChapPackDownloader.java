package epub.task;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.BookDownloader;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;

/** Downloads packs of a serialized book's chapters. */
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
}
