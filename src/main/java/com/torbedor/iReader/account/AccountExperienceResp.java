package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.FILE;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/** The user's reading experience as the server counts it: points, books read and minutes read (from the cache). */
public class AccountExperienceResp {
    public int experience;
    public int books;
    public int minutes;

    public void init() {
        // Reset first, so a missing or unreadable cache gives zeros.
        experience = 0;
        books = 0;
        minutes = 0;
        if (!FILE.isExist(ExperienceCache.CACHE_PATH)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(ExperienceCache.CACHE_PATH).toPath()), "UTF-8"));
            // A missing key reads as 0.
            experience = json.optInt("experience");
            books = json.optInt("books");
            minutes = json.optInt("minutes");
        } catch (Exception e) {
            // Reading or parsing fails before any field is set, so all three stay at zero.
            experience = 0;
        }
    }
}
