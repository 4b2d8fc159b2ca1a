package com.torbedor.iReader.tools;

import java.util.Calendar;

/** Dates and times as the app compares them. */
public class DATE {
    /** Now, by the server's clock where the app knows it, else the phone's. */
    public static long getFixedTimeStamp() {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * Compares calendar days in the phone's default time zone. The year check keeps the same day
     * number of different years apart.
     */
    public static boolean isSameDayOfMillis(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
