package com.torbedor.iReader.idea;

/** How a page's idea list pages: ideas asked for at a time and shown before "more". */
public class IdeaPageConfig {
    public static int requestCount = 3;
    public static int showCount = 3;
}
