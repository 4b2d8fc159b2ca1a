/*
 * Keeps a bounded, timestamped log of ad conversion actions in a static list that all the log
 * methods share. track drops the oldest entry once 50 are held, so only the last 50 actions
 * remain. getDebugInfo prints the count followed by each entry. track and getDebugInfo both
 * synchronize on the class.
 */
package com.torbedor.iReader.adThird;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The user actions reported for ad conversion tracking, kept for the debug page.
 */
public class GdtActionTracker {

    private static final int MAX = 50;
    private static final ArrayList<String> sActions = new ArrayList<>();

    static synchronized void track(String action) {
        // At exactly MAX the first entry goes before the new one is added; for example, the 51st
        // action evicts the first, so the size never exceeds 50.
        if (sActions.size() == MAX) {
            sActions.remove(0);
        }
        sActions.add(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + action);
    }

    public static void logAppStart() {
        track("START_APP");
    }

    /** The tracked actions, one a line, oldest first. */
    public static synchronized String getDebugInfo() {
        StringBuilder sb = new StringBuilder("GdtActionTracker: ").append(sActions.size()).append(" actions");
        for (String a : sActions) {
            sb.append('\n').append(a);
        }
        return sb.toString();
    }

    public static void logSearch() {
        track("SEARCH");
    }

    // ---- the reader ----

    public static void logAddToWishlist() {
        track("ADD_TO_WISHLIST");
    }

    public static void logViewContent() {
        track("VIEW_CONTENT");
    }
}
