package chapfee;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

/** The steps of a chapter's purchase and load, kept as text and sent with a failure's report. */
public class ChapFeeTracer {
    private static final ChapFeeTracer sInstance = new ChapFeeTracer();
    /**
     * Synchronized throughout, since steps can be appended from more than one thread.
     */
    private final StringBuilder mTrace = new StringBuilder();

    public static ChapFeeTracer getInstance() {
        return sInstance;
    }

    public synchronized void reset() {
        mTrace.setLength(0);
    }

    public synchronized void append(String step) {
        // Steps are joined by ';': "buy" then "load" gives "buy;load".
        if (mTrace.length() > 0) {
            mTrace.append(';');
        }
        mTrace.append(step);
    }

    /** Sends the failure with the steps so far, and starts a new trace. */
    public synchronized void report(Map<String, String> data) {
        // Writes into the caller's map, so it must be mutable; any "trace" key already in it is
        // replaced.
        data.put("trace", mTrace.toString());
        BEvent.event("chap_fee_trace", data);
        reset();
    }
}
