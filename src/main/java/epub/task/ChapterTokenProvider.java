package epub.task;

import java.util.HashMap;

import observer.ObservableTask;

/**
 * The keys of encrypted chapters, which the engine asks for before it lays one out. They come from
 * the book server's licence service (not served by the stand-in): known keys are kept by book and
 * chapter, and a chapter without one has none.
 */
public class ChapterTokenProvider extends ObservableTask {
    private static final HashMap<String, byte[]> sTokens = new HashMap<>();

    private final int mBookId;
    private final int mChapterId;

    /** A task that fetches the chapter's key (loadInLast: after the chapters already waiting). */
    public ChapterTokenProvider(int bookId, int chapterId, boolean loadInLast) {
        super("token_" + bookId + "_" + chapterId);
        mBookId = bookId;
        mChapterId = chapterId;
    }

    /** The chapter's key, when known. */
    byte[] run() {
        return loadToken(mBookId, mChapterId, new StringBuilder());
    }

    /** The chapter's key (its text also into text), or null. */
    public static synchronized byte[] loadToken(int bookId, int chapterId, StringBuilder text) {
        byte[] token = sTokens.get(bookId + "_" + chapterId);
        if (token != null) {
            text.append(new String(token, java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return token;
    }

    /** Forgets the keys (the user changed). */
    public static synchronized void reset() {
        sTokens.clear();
    }
}
