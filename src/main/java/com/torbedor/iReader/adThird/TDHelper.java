package com.torbedor.iReader.adThird;

import android.content.Context;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/** Page visits and named events of the statistics service, sent through the tracking service. */
public class TDHelper {

    public static void onEvent(Context context, String eventId) {
        BEvent.event(eventId);
    }

    public static void onPageStart(Context context, String pageName) {
        // Page start and end are each a single event name, with the page name as its value.
        BEvent.event("page_start", pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        BEvent.event("page_end", pageName);
    }
}
