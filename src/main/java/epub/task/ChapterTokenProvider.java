package epub.task;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import observer.ChapPackDownloadCallback;
import observer.ObservableTask;

/**
 * The keys of encrypted chapters, which the engine asks for before it lays one out. They come from
 * the book server's licence service ("Drm.Token"), which gives a chapter's key to a user who may read
 * it and refuses it (code 20708, the chapter is for sale) otherwise; known keys are kept by book and
 * chapter.
 */
public class ChapterTokenProvider extends ObservableTask {
    /**
     * Keys are stored by "bookId_chapterId". For example, book 12, chapter 3 gives "12_3". The
     * lock is this class.
     */
    private static final HashMap<String, byte[]> sTokens = new HashMap<>();
    /**
     * Answers are posted to the main thread, whatever thread the HTTP events arrive on.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final int mBookId;
    private final int mChapterId;

    /** A task that fetches the chapter's key (loadInLast: after the chapters already waiting). */
    public ChapterTokenProvider(int bookId, int chapterId, boolean loadInLast) {
        // The task key carries a "token_" prefix, so it cannot clash with a chapter-pack task key
        // in the manager.
        super("token_" + bookId + "_" + chapterId);
        mBookId = bookId;
        mChapterId = chapterId;
    }

    /**
     * Asks the server for the chapter's key; the callback hears on the main thread the key, or what
     * refused it (a DrmResultInfo).
     */
    void fetch(final ChapPackDownloadCallback callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Only final events matter. Other events are ignored, so the callback is told
                // exactly once.
                if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                        && eventType != HttpChannel.EVENT_ERR_STATUS) {
                    return;
                }
                final Object result = eventType == HttpChannel.EVENT_STRING ? answer((String) data) : refusal(-1, null);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both a key (byte[]) and a task that was not cancelled. A
                        // cancelled task still passes its key as data.
                        callback.onTaskFinish(ChapterTokenProvider.this, !isCancelled() && result instanceof byte[], result);
                    }
                });
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_DRM_TOKEN + "&bid=" + mBookId + "&cid=" + mChapterId));
    }

    private Object answer(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            // A missing code reads as 0 and counts as granted.
            if (answer.optInt("code") != 0) {
                return refusal(answer.optInt("code"), answer.optString("msg"));
            }
            // ISO-8859-1 maps each char 0–255 to one byte, so loadToken turns the bytes back into
            // the same text.
            byte[] token = answer.getJSONObject("body").getString("token").getBytes(StandardCharsets.ISO_8859_1);
            synchronized (ChapterTokenProvider.class) {
                sTokens.put(mBookId + "_" + mChapterId, token);
            }
            return token;
        } catch (Exception e) {
            return refusal(-1, null);
        }
    }

    private DrmResultInfo refusal(int code, String msg) {
        DrmResultInfo info = new DrmResultInfo();
        info.bookId = mBookId;
        info.chapterId = mChapterId;
        info.code = code;
        info.msg = msg;
        return info;
    }

    /** The chapter's key (its text also into text), or null. */
    public static synchronized byte[] loadToken(int bookId, int chapterId, StringBuilder text) {
        byte[] token = sTokens.get(bookId + "_" + chapterId);
        if (token != null) {
            text.append(new String(token, StandardCharsets.ISO_8859_1));
        }
        return token;
    }

    /** Forgets the keys (the user changed). */
    public static synchronized void reset() {
        sTokens.clear();
    }
}
