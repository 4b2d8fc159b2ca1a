package com.torbedor.iReader.Platform.Collection.behavior;

/** The values that the reader's events carry. */
public class BID {

    /** Why listening stopped. */
    public enum TTSStopBy {
        notRecord, fee, back, menu, reachEnd
    }

    /** Where an entry was tapped. */
    public enum MenuPosition {
        bookview_bottom_menu, bookview_top_menu
    }
}
