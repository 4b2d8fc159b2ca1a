/*
 * Starts a cloud book's download and finishes it from the HTTP listener. startDownload marks the
 * path as running both in the shared DownloadManager and on the book, then streams the file to a
 * sibling ".tmp" file and swaps it into place on the file event. Only after a successful rename
 * does the book go onto the shelf, get its stored row pointed at the new file, and reach the
 * listener as ready. An error or bad status deletes the partial file and reports failure.
 */
package cloudtask;

import android.os.Handler;
import android.widget.ImageView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.Collections;

import cloudbook.CloudBookRepository;
import shelfsync.ShelfBookManager;

/** A cloud book's download: its file from the server to the device, then onto the shelf and ready to open. */
public class HighLightKeyUtil {

    /**
     * Callbacks the download makes. onDownloadStatus always comes before onBookReady, and
     * onBookPathChanged fires only when the stored row's file differed from the downloaded path.
     */
    public interface DownloadListener {
        void onDownloadStatus(String filepath, boolean success);

        void onBookUpdated(int oldBookId, CloudBook newBook);

        void onBookReady(CloudBook book, ImageView cover);

        void onBookPathChanged(int bookId, String filePath);
    }

    public static void startDownload(final CloudBook book, Handler handler, final ImageView cover,
                                     final DownloadListener listener) {
        final String path = book.getFilePath();
        DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(path);
        // A second call for a path already marked running returns at once, so two downloads never
        // write the same temporary file.
        if (info != null && info.downloadStatus == DOWNLOAD_INFO.STATUS_RUNNING) {
            return;
        }
        final String url = CloudBookRepository.url("/cloud/download") + "&id=" + book.mBookId;
        DownloadManager.getInstance().setStatus(path, url, DOWNLOAD_INFO.STATUS_RUNNING);
        book.mDownStatus = DOWNLOAD_INFO.STATUS_RUNNING;
        // The book's folder must exist before the channel can write the temporary file into it.
        new File(path).getParentFile().mkdirs();
        final String tmp = path + ".tmp";
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_FILE) {
                    // Any older copy is removed first so renameTo can land on the path. If the
                    // rename then fails, the book has neither copy and its status becomes failed.
                    FILE.delete(path);
                    boolean ok = new File(tmp).renameTo(new File(path));
                    DownloadManager.getInstance().setStatus(path, url,
                            ok ? DOWNLOAD_INFO.STATUS_FINISH : DOWNLOAD_INFO.STATUS_FAIL);
                    if (ok) {
                        ShelfBookManager.getInstance().addBooks(Collections.singletonList(book));
                        // The row is looked up by server id without a path, so a row stored under
                        // a different file is found and moved to this one.
                        BookItem item = DBAdapter.getInstance().queryBookIDWithoutPath(book.mBookId, null);
                        if (item != null) {
                            boolean moved = !path.equals(item.mFile);
                            Book_Property property = LayoutCore.getFileBookProperty(path);
                            item.mFile = path;
                            // A file the engine gives no property for counts as zero chapters
                            // instead of failing.
                            item.mChapterCount = property == null ? 0 : property.mChapterCount;
                            DBAdapter.getInstance().updateBook(item);
                            if (moved) {
                                listener.onBookPathChanged(book.mBookId, path);
                            }
                        }
                    }
                    book.mDownStatus = ok ? DOWNLOAD_INFO.STATUS_FINISH : DOWNLOAD_INFO.STATUS_FAIL;
                    listener.onDownloadStatus(path, ok);
                    if (ok) {
                        listener.onBookReady(book, cover);
                    }
                } else if (eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    FILE.delete(tmp);
                    DownloadManager.getInstance().setStatus(path, url, DOWNLOAD_INFO.STATUS_FAIL);
                    book.mDownStatus = DOWNLOAD_INFO.STATUS_FAIL;
                    listener.onDownloadStatus(path, false);
                }
            }
        });
        channel.downloadFile(url, tmp);
    }
}
