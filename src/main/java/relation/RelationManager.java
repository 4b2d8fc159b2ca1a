package relation;

import com.torbedor.iReader.voice.entity.Relation;

import java.util.HashMap;

/**
 * The narrated editions of books. They come from the server's book relation list, which no
 * endpoint of the server stand-in serves yet: a request is answered from the relations known.
 */
public class RelationManager {

    /**
     * Called on the thread that made the request, before requestRelation returns.
     */
    public interface OnRelationListener {
        void onRelationChanged(Relation relation);
    }

    private static final RelationManager sInstance = new RelationManager();
    private final HashMap<Integer, Relation> mRelations = new HashMap<>();

    public static RelationManager getInstance() {
        return sInstance;
    }

    /** Answers with the book's relation of that type when one is known. */
    public void requestRelation(int bookId, int type, int page, OnRelationListener listener) {
        Relation relation;
        synchronized (mRelations) {
            // Looked up by book id alone, so a book has at most one known relation.
            relation = mRelations.get(bookId);
        }
        // With no known relation the listener is never called.
        if (relation != null && listener != null) {
            listener.onRelationChanged(relation);
        }
    }
}
