package eq;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

/** Records how long the start took, from the process start to the first screen shown (API 24 on). */
public class StartupHelper {

    public static final String KEY_STARTUP_TIME = "startup_time_ms";

    private static boolean sFlushed;

    /** Once per process: logs the start-up time and keeps it in the preferences. */
    public static synchronized void flush() {
        // Process.getStartElapsedRealtime exists only from API 24 on, so older systems record
        // nothing.
        if (sFlushed || Build.VERSION.SDK_INT < 24) {
            return;
        }
        // The flag is set first, so later calls return even if the write below fails.
        sFlushed = true;
        // Both values are on the elapsed-realtime clock, so the difference includes any time spent
        // asleep.
        long ms = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        LOG.I("StartupHelper", "start-up took " + ms + " ms");
        SPHelper.getInstance().setString(KEY_STARTUP_TIME, String.valueOf(ms));
    }
}
