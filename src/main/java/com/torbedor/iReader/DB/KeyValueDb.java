package com.torbedor.iReader.DB;

/** Small values kept by key (counts, flags), in their own preferences file. */
public class KeyValueDb extends SPHelper {
    private static KeyValueDb sInstance;

    private KeyValueDb() {
        super("key_value_db");
    }

    public static synchronized KeyValueDb getInstance() {
        if (sInstance == null) {
            sInstance = new KeyValueDb();
        }
        return sInstance;
    }

    public void putInt(String key, int value) {
        setInt(key, value);
    }

    public void remove(String key) {
        com.torbedor.iReader.app.APP.getAppContext().getSharedPreferences("key_value_db", android.content.Context.MODE_PRIVATE)
                .edit().remove(key).apply();
    }
}
