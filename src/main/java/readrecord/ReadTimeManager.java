package readrecord;

import com.torbedor.iReader.DB.SPHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The reading record: the minutes read each day (the reader adds one each minute that a book is
 * open) and the books read, kept in the app's preferences; a book added to the shelf is marked.
 */
public class ReadTimeManager {
    private static final ReadTimeManager sInstance = new ReadTimeManager();
    private static final String KEY_DAY = "read_record_minutes_";
    private static final String KEY_BOOK = "read_record_book_";

    public static ReadTimeManager getInstance() {
        return sInstance;
    }

    private static String today() {
        // Locale.US keeps the digits ASCII whatever the device language, so the day keys stay
        // comparable.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public synchronized void saveReadRecord(String name, String path, int bookId, int minutes) {
        SPHelper sp = SPHelper.getInstance();
        // The minutes add up per day. For example, 30 already stored plus 1 gives 31.
        sp.setInt(KEY_DAY + today(), sp.getInt(KEY_DAY + today(), 0) + minutes);
        // One entry per file path, holding name, ID and time separated by tabs. Reading the book
        // again overwrites it.
        sp.setString(KEY_BOOK + path, name + "\t" + bookId + "\t" + System.currentTimeMillis());
    }

    public void onAddedToShelf(int bookId) {
        // This uses the same prefix as the book entries, but with "shelf_" added, so it cannot
        // match a path key.
        SPHelper.getInstance().setBoolean(KEY_BOOK + "shelf_" + bookId, true);
    }
}
