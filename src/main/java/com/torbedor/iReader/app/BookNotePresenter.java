/*
 * Keeps the installed fonts as one JSON object in the preferences under installed_fonts, mapping
 * each font name to an object with its path and free flag; each call parses the whole stored
 * object again.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** The fonts installed for reading: name to file and whether it is free, kept in the preferences. */
public class BookNotePresenter {

    private static final String KEY_FONTS = "installed_fonts";
    private static final BookNotePresenter sInstance = new BookNotePresenter();

    public static BookNotePresenter getInstance() {
        return sInstance;
    }

    /**
     * Stored text that is not valid JSON reads as an empty map.
     */
    private JSONObject load() {
        try {
            return new JSONObject(SPHelper.getInstance().getString(KEY_FONTS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized boolean isFontAdded(String fontName) {
        return fontName != null && load().has(fontName);
    }

    /**
     * Synchronized so two adds on the singleton cannot read the same map and drop each other's
     * font; an existing name is overwritten.
     */
    public synchronized void addFont(String fontName, String path, int free) {
        if (fontName == null) {
            return;
        }
        JSONObject fonts = load();
        try {
            fonts.put(fontName, new JSONObject().put("path", path).put("free", free));
        } catch (JSONException e) {
            return;
        }
        SPHelper.getInstance().setString(KEY_FONTS, fonts.toString());
    }
}
