package com.torbedor.iReader.account;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

/** The experience that the server last gave (its download), kept in a file. */
public class ExperienceCache {
    /**
     * Joined with no separator, so getCacheDir() must end with one.
     */
    public static final String CACHE_PATH = PATH.getCacheDir() + "experience.json";

    public static void clear() {
        // Afterwards, AccountExperienceResp.init reads zeros.
        FILE.delete(CACHE_PATH);
    }
}
