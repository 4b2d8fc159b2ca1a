package notesync;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Syncs a book's notes and bookmarks with the cloud shelf. The cloud note service has no endpoint
 * in the server stand-in yet: the changes are kept to be sent, and a sync finds nothing new.
 */
public class NoteSyncManager {
    private static final NoteSyncManager sInstance = new NoteSyncManager();
    /** The changed keys ("type:book:key") waiting to be sent. */
    private final HashSet<String> mPending = new HashSet<>();

    public static NoteSyncManager getInstance() {
        return sInstance;
    }

    /** Keeps the book's keys of that type (1 bookmarks, 2 highlights) as changed. */
    public synchronized void sync(int type, String bookUnique, ArrayList<String> keys) {
        for (String key : keys) {
            // For example, type 2, book "12" and key "k" give "2:12:k".
            mPending.add(type + ":" + bookUnique + ":" + key);
        }
    }

    public void notifyChange(int type, String bookUnique, ArrayList<String> keys) {
        sync(type, bookUnique, keys);
    }

    /** Sends the changes as from the device; without the service they wait (their count is returned). */
    public synchronized int syncNotes(long bookId, String deviceName) {
        return mPending.size();
    }

    /** The book's bookmarks from the cloud: nothing new without the service. */
    public void syncBookMarks(LayoutCore core, long bookId, CloudBookmarkCallback callback) {
        // The callback always gets an empty list. A null callback is skipped.
        if (callback != null) {
            callback.onLoaded(new ArrayList());
        }
    }

    /** A note edited away from the reader (its notes list): its key waits to be sent as changed. */
    public void syncNote(com.torbedor.iReader.cloud3.vo.NoteBookInfo book, com.torbedor.iReader.idea.bean.LocalIdeaBean note, String deviceName) {
        ArrayList<String> keys = new ArrayList<>();
        // A highlight is keyed by its positions, as in the reader. Any other note uses its own
        // unique key.
        keys.add(note instanceof com.torbedor.iReader.JNI.runtime.BookHighLight
                ? HighLightKeyUtil.getKey(book.mUnique, note.positionS, note.positionE) : note.unique);
        // Changes from the notes list are always queued as type 2, highlights.
        sync(2, book.mUnique, keys);
    }
}
