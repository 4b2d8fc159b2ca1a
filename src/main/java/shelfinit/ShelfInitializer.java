package shelfinit;

import com.torbedor.iReader.DB.DBAdapter;

/** Gets the shelf's database ready before the shelf reads it; then runs onReady, if given. */
public class ShelfInitializer {
    public static void init(Runnable onReady) {
        // Opened first; onReady runs after it, on the same thread.
        DBAdapter.getInstance().open();
        if (onReady != null) {
            onReady.run();
        }
    }
}
