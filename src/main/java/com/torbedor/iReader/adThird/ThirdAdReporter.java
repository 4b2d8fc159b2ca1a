package com.torbedor.iReader.adThird;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/** Reports once that the reader's ads were set up (third-party ad conversion). */
public class ThirdAdReporter {

    /**
     * Every call sends the event again, so sending it only once is up to the callers.
     */
    public static void report() {
        BEvent.event("third_ad_reader_init");
    }
}
