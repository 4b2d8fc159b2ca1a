package chapfee;

import android.text.TextUtils;

import java.util.HashSet;

/** Whether a book's open and load errors are reported: once a session for each book file. */
public class ReportSwitch {
    private static final HashSet<String> sReported = new HashSet<>();

    public static synchronized boolean shouldReport(String bookPath) {
        // add is false for a path already seen, so only the first call for each path is true; an
        // empty path never is.
        return !TextUtils.isEmpty(bookPath) && sReported.add(bookPath);
    }
}
