package com.torbedor.report.report;

/** The names of the reports that the app sends. */
public class ReportField {
    /** A book that failed to open, or a chapter that failed to load, with the error. */
    public static final String OPEN_BOOK = "open_book";
}
