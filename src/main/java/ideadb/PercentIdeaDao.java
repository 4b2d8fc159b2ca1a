/*
 * Keeps the page ideas in one in-memory list for the process, so they are not on disk, and every
 * method locks the instance. update replaces an idea by its key or adds it. query and queryByBook
 * copy out the matches for a book, and for a chapter when query is used. delete removes an idea by
 * equals.
 */
package ideadb;

import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import java.util.ArrayList;

/** The page ideas written in the reader, kept while the app runs (by their unique key). */
public class PercentIdeaDao {
    private static final PercentIdeaDao sInstance = new PercentIdeaDao();
    private final ArrayList<PercentIdeaBean> mIdeas = new ArrayList<>();

    public static PercentIdeaDao getInstance() {
        return sInstance;
    }

    /**
     * Nothing checks for a key already in the list, so inserting the same idea twice keeps both.
     */
    public synchronized void insert(PercentIdeaBean bean) {
        mIdeas.add(bean);
    }

    public synchronized void update(PercentIdeaBean bean) {
        for (int i = 0; i < mIdeas.size(); i++) {
            // The first stored idea whose non-null key equals the bean's is replaced; a bean with
            // a null key never matches, so it is appended below.
            if (mIdeas.get(i).unique != null && mIdeas.get(i).unique.equals(bean.unique)) {
                mIdeas.set(i, bean);
                return;
            }
        }
        mIdeas.add(bean);
    }

    /** The book's page ideas in that chapter (1-based). */
    public synchronized ArrayList<PercentIdeaBean> query(long bookId, int chapterId) {
        // A new list is returned, so adding to or removing from it leaves the stored list as it
        // was.
        ArrayList<PercentIdeaBean> list = new ArrayList<>();
        for (PercentIdeaBean b : mIdeas) {
            if (b.bookId == bookId && b.chapterId == chapterId) {
                list.add(b);
            }
        }
        return list;
    }

    public synchronized void delete(PercentIdeaBean bean) {
        // Removes only the first element equal to the bean by its equals, and nothing when none
        // is.
        mIdeas.remove(bean);
    }

    /** All the book's page ideas. */
    public synchronized ArrayList<PercentIdeaBean> queryByBook(long bookId) {
        ArrayList<PercentIdeaBean> list = new ArrayList<>();
        for (PercentIdeaBean b : mIdeas) {
            if (b.bookId == bookId) {
                list.add(b);
            }
        }
        return list;
    }
}
