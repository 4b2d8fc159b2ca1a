package com.torbedor.iReader.idea;

/** How a paragraph's idea list pages: ideas asked for at a time, shown before "more", kept. */
public class IdeaListConfig {
    /**
     * These are static and mutable, so a change applies to every paragraph idea list opened after
     * it.
     */
    public static int requestCount = 15;
    public static int showCount = 3;
    public static int cacheCount = 50;
}
