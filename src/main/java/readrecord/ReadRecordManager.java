package readrecord;

import com.torbedor.iReader.DB.SPHelper;

/** When each book read in the reader was added to the shelf from it. */
public class ReadRecordManager {
    private static final ReadRecordManager sInstance = new ReadRecordManager();
    /**
     * The key is followed by the book ID, for example "read_record_added_12". A later add
     * overwrites the time.
     */
    private static final String KEY = "read_record_added_";

    public static ReadRecordManager getInstance() {
        return sInstance;
    }

    public void onAddedToShelf(int bookId) {
        SPHelper.getInstance().setLong(KEY + bookId, System.currentTimeMillis());
    }
}
