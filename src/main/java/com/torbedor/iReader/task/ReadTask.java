package com.torbedor.iReader.task;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One kind of timed reading ("read", or "TTS" for listening): runs from start to pause, stop or
 * finish, and adds the time it ran to today's reading time.
 */
public class ReadTask {
    private final String mType;
    private String mBookId;
    private String mBookType;
    private int mBookSrc;
    private String mChapterId;
    /**
     * The elapsedRealtime reading when the clock started. Zero means the clock is not running.
     */
    private long mStartedAt;

    ReadTask(String type) {
        mType = type;
    }

    public ReadTask setBookId(String bookId) {
        mBookId = bookId;
        return this;
    }

    public ReadTask setBookType(String bookType) {
        mBookType = bookType;
        return this;
    }

    public ReadTask setBookSrc(int bookSrc) {
        mBookSrc = bookSrc;
        return this;
    }

    public ReadTask setChapterId(String chapterId) {
        mChapterId = chapterId;
        return this;
    }

    public synchronized void start() {
        // A second start while running keeps the first start time, so no stretch is counted twice.
        if (mStartedAt == 0) {
            mStartedAt = android.os.SystemClock.elapsedRealtime();
        }
    }

    /** Stops the clock (false) or starts it (true). */
    public void setRunning(boolean running) {
        if (running) {
            start();
        } else {
            stop();
        }
    }

    /** A chapter begins: the time goes on counting, for that chapter. */
    public void startChapter(String chapterId) {
        mChapterId = chapterId;
        start();
    }

    /** Whether the clock runs (listening holds the reading clock). */
    public void setTiming(boolean timing) {
        setRunning(timing);
    }

    public void pause() {
        stop();
    }

    public void resume() {
        start();
    }

    /**
     * Stops the clock and adds the time it ran to today's reading time (Util.getTodayReadingTime),
     * which the server gets too: it counts the user's reading of the day.
     */
    public synchronized void stop() {
        if (mStartedAt == 0) {
            return;
        }
        // elapsedRealtime does not jump when the wall clock is changed. Whole seconds are kept and
        // the rest is dropped: 2999 ms counts as 2 seconds.
        long seconds = Math.max(0, android.os.SystemClock.elapsedRealtime() - mStartedAt) / 1000;
        mStartedAt = 0;
        // The key uses the local date at stop time, so a session across midnight goes entirely to
        // the new day.
        String key = Util.KEY_READ_TIME_PREFIX + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SPHelper sp = SPHelper.getInstance();
        sp.setLong(key, sp.getLong(key, 0) + seconds);
        // A zero-second run leaves the stored total as it was and is not reported.
        if (seconds > 0) {
            HashMap<String, String> form = new HashMap<>();
            form.put("usr", Account.getInstance().getUserName());
            form.put("seconds", String.valueOf(seconds));
            form.put("type", mType);
            // String.valueOf turns a null book id into the text "null".
            form.put("bookId", String.valueOf(mBookId));
            new HttpChannel().postUrlString(URL.appendURLParam(URL.URL_READ_TIME), form);
        }
    }

    /** Ends the task for this book; upload says whether to report it now (nothing is reported here). */
    public void finish(boolean upload) {
        stop();
    }


    // ---- the reader ----

    /** The reader went on to another chapter: the time goes on counting, for that chapter. */
    public void onChapterChange(String chapterId) {
        startChapter(chapterId);
    }
}
