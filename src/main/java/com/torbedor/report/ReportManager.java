package com.torbedor.report;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

/** Sends a report (an error the user met) with its details, through the app's event tracking. */
public class ReportManager {

    /**
     * field names the report, as in ReportField, and data holds its details.
     */
    public static void report(String field, Map<String, String> data) {
        BEvent.event(field, data);
    }
}
