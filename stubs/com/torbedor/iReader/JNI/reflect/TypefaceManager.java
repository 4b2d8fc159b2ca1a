/*
 * Stand-in for the native layout engine's font registry (JNI.reflect.TypefaceManager): keeps the
 * font files handed to the engine and checks that each one loads as a Typeface.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import java.util.LinkedHashMap;

public class TypefaceManager {

    private static final TypefaceManager sInstance = new TypefaceManager();

    private final LinkedHashMap<String, Typeface> mFonts = new LinkedHashMap<>();

    public static TypefaceManager getInstance() {
        return sInstance;
    }

    /** Registers the font file; false when it does not load. */
    public synchronized boolean addNewFont(String path) {
        try {
            mFonts.put(path, Typeface.createFromFile(path));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Puts the font names a book asks for in the form the registry keeps: no quotes, no blanks around. */
    public void fixZYFontName(String[] names) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                names[i] = names[i].trim().replaceAll("^[\"']+|[\"']+$", "").trim();
            }
        }
    }
}
