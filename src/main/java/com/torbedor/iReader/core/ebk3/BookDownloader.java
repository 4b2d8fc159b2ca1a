package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Downloads a server book's file and puts it on the shelf (DBAdapter) when it has arrived, as a
 * book the app recommended. A file that is being downloaded is not asked for twice.
 */
public class BookDownloader {

    /** BookItem.mBookSrc of a book that the app put on the shelf. */
    public static final int BOOK_SRC_RECOMMEND = 2;

    private static BookDownloader sInstance;
    /**
     * Paths of the files being downloaded. A path leaves the set when its download ends, whether
     * it worked or failed, so the same file can be asked for again after a failure.
     */
    private final HashSet<String> mRunning = new HashSet<>();

    public static synchronized BookDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new BookDownloader();
        }
        return sInstance;
    }

    /**
     * Downloads url into filePath for the book bookId. A whole book has chapter 0 and no chapter
     * name; params may give the book's resource ("resourceId", "resourceType").
     */
    public synchronized void download(final int bookId, final String filePath, int chapterId, String chapterName, String url,
                                      final HashMap<String, Object> params) {
        // A second call for a file already under way does nothing, and its url and params are
        // dropped.
        if (!mRunning.add(filePath)) {
            return;
        }
        // Data is written under ".tmp" and renamed only when complete, so filePath never holds
        // part of a file.
        final String tmp = filePath + ".tmp";
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_FILE) {
                    // The book goes on the shelf only if the rename worked. The running entry is
                    // cleared either way.
                    if (FILE.rename(tmp, filePath)) {
                        addToShelf(bookId, filePath, params);
                    }
                    done(filePath);
                } else if (eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    // A failed transfer leaves no partial file behind, so the next try starts
                    // clean.
                    FILE.delete(tmp);
                    done(filePath);
                }
            }
        });
        channel.downloadFile(url, tmp);
    }

    /**
     * Synchronized like download, so mRunning is only touched under this object's lock.
     */
    private synchronized void done(String filePath) {
        mRunning.remove(filePath);
    }

    private static void addToShelf(int bookId, String filePath, Map<String, Object> params) {
        BookItem item = new BookItem();
        String name = new File(filePath).getName();
        // For example, "Book.EPUB" gives the name "Book" and the extension "epub". A name without
        // a dot keeps the whole name and becomes type 1.
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        item.mBookID = bookId;
        item.mFile = filePath;
        item.mName = dot < 0 ? name : name.substring(0, dot);
        // The shelf's file types: 1 txt, 3 epub, 12 pdf, 24 a serialized epub.
        item.mType = "epub".equals(ext) ? 3 : "pdf".equals(ext) ? 12 : "zyepub".equals(ext) ? BookModel.TYPE_SERIALIZED_EPUB : 1;
        // A file the layout core can't read gets a chapter count of 0.
        Book_Property property = LayoutCore.getFileBookProperty(filePath);
        item.mChapterCount = property == null ? 0 : property.mChapterCount;
        item.mBookSrc = BOOK_SRC_RECOMMEND;
        // The file is complete here, so its downloaded size and its total size are both its size
        // on disk.
        item.mDownTotalSize = item.mDownSize = (int) FILE.getSize(filePath);
        // A missing param, or one that is not an Integer, leaves BookItem's default value.
        if (params != null && params.get("resourceId") instanceof Integer) {
            item.mResourceId = (Integer) params.get("resourceId");
        }
        if (params != null && params.get("resourceType") instanceof Integer) {
            item.mResourceType = (Integer) params.get("resourceType");
        }
        DBAdapter.getInstance().insertBook(item);
    }
}
