package com.torbedor.iReader.online.ui.booklist;

import com.torbedor.iReader.app.ui.ActivityBase;

/** The user's own book lists. Its screen is not in the build; others tell it to reload through needRefresh. */
public class ActivityMyBookList extends ActivityBase {
    /**
     * Static and shared by the whole process; setting it true asks for a reload.
     */
    public static boolean needRefresh = false;
}
