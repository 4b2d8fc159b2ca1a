/*
 * Installs itself as the process-wide default uncaught-exception handler on the first setListener
 * call, keeping whatever handler was there before. On a crash it records the exception text and a
 * space-joined stack trace in a shared extras map, hands that map to the listener, then passes the
 * crash on to the earlier handler or prints it to standard error.
 */
package util;

import java.util.HashMap;
import java.util.Map;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Created lazily by setListener, which is the only place that installs the handler.
     */
    private static CrashReporter instance;
    private CrashListener listener;
    private Map<String, Object> extras = new HashMap<String, Object>();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashReporter() {
        // Captured before replacing it, so the crash can still reach the earlier handler
        // afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Set a listener which shall be called on crash.
     *
     * @param listener
     */
    public static void setListener(CrashListener listener) {
        if (instance == null) {
            instance = new CrashReporter();
        }
        // A later call only swaps the listener; the handler is installed once.
        instance.listener = listener;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Setup all the data
        extras.put("reason", e.toString());
        StackTraceElement[] elements = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            // Each frame gets a trailing space, so frames "a.B.c(B.java:10)" and
            // "a.B.d(B.java:20)" become "a.B.c(B.java:10) a.B.d(B.java:20) ".
            sb.append(elements[i].toString() + " ");
        }
        extras.put("callstack", sb.toString());

        listener.onCrash(extras);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            System.err.print("Exception in thread \"" + t.getName() + "\" ");
            e.printStackTrace(System.err);
        }
    }

    public interface CrashListener {
        /**
         * Called, if a crash occurred
         *
         * @param extras additional data about the current crash.
         */
        void onCrash(Map<String, Object> extras);
    }
}
