package com.torbedor.iReader.idea;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import ideadb.PercentIdeaDao;

/**
 * The ideas (notes) of the open book: the user's own, on marked text (highlights with a remark) and
 * on pages (at a percent of a chapter), counted and listed by chapter, paragraph and page. Other
 * readers' ideas come from the idea service, which the server stand-in doesn't serve yet, so the
 * lists hold the user's own.
 */
public class IdeaManager {

    /** The chapters (1-based) whose ideas changed. */
    public interface IdeaChangeListener {
        void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapIds);
    }

    /** A page of an idea list loaded. */
    public interface IdeaListener {
        void onLoadResult(boolean result, ArrayList<IdeaItem> ideas, int pageCount, int pageTotal, boolean isFooter);
    }

    private final BookItem mBookItem;
    private final ArrayList<BookHighLight> mNotes = new ArrayList<>();

    public IdeaManager(BookItem bookItem) {
        mBookItem = bookItem;
        if (bookItem != null && bookItem.mID > 0) {
            for (BookHighLight h : DBAdapter.getInstance().queryHighLightsByBook(bookItem.mID)) {
                if (h.hasRemark) {
                    mNotes.add(h);
                }
            }
        }
    }

    /** Where the highlight (by its id) stands among the notes, -1 when it doesn't. */
    private int indexOf(BookHighLight note) {
        for (int i = 0; i < mNotes.size(); i++) {
            if (mNotes.get(i).id == note.id) {
                return i;
            }
        }
        return -1;
    }

    public BookItem getBookItem() {
        return mBookItem;
    }

    private static int chapterOf(LocalIdeaBean bean) {
        return core.getPositionChapIndex(bean.positionS) + 1;
    }

    private ArrayList<PercentIdeaBean> pageIdeas(int chapterId) {
        return PercentIdeaDao.getInstance().query(mBookItem == null ? 0 : mBookItem.mID, chapterId);
    }

    // ---- the user's own ideas

    public synchronized void addIdea(PercentIdeaBean bean) {
        PercentIdeaDao.getInstance().insert(bean);
    }

    public synchronized void updatePercentIdea(PercentIdeaBean bean, int type) {
        PercentIdeaDao.getInstance().update(bean);
    }

    /** A highlight's remark written or changed. */
    public synchronized void updateIdea(BookHighLight note) {
        if (note == null) {
            return;
        }
        int i = indexOf(note);
        if (i < 0) {
            mNotes.add(note);
        } else {
            mNotes.set(i, note);
        }
    }

    public void refreshIdea(BookHighLight note) {
        updateIdea(note);
    }

    public synchronized void removeIdea(BookHighLight note) {
        int i = note == null ? -1 : indexOf(note);
        if (i >= 0) {
            mNotes.remove(i);
        }
    }

    /** Sends the idea to the idea service (public ideas); the user's copy is kept either way. */
    public void uploadIdea(LocalIdeaBean bean, boolean isUpdate, Object callback) {
        if (bean instanceof BookHighLight) {
            updateIdea((BookHighLight) bean);
        } else if (bean instanceof PercentIdeaBean) {
            PercentIdeaDao.getInstance().update((PercentIdeaBean) bean);
        }
    }

    public synchronized void deleteRemoteIdea(LocalIdeaBean bean, boolean silent) {
        if (bean instanceof BookHighLight) {
            removeIdea((BookHighLight) bean);
        } else if (bean instanceof PercentIdeaBean) {
            PercentIdeaDao.getInstance().delete((PercentIdeaBean) bean);
        }
    }

    // ---- counts and lists

    /** Ideas between two places of a chapter (1-based; 0..1), for the info bar. */
    public synchronized int getIdeaCount(int chapterId, float startPer, float endPer) {
        return getPageIdeaCount(chapterId, startPer, endPer);
    }

    public synchronized int getPageIdeaCount(int chapterId, float min, float max) {
        return getPageIdeaList(chapterId, min, max).size();
    }

    public synchronized ArrayList<IdeaItem> getPageIdeaList(int chapterId, float min, float max) {
        ArrayList<IdeaItem> list = new ArrayList<>();
        for (PercentIdeaBean b : pageIdeas(chapterId)) {
            if (b.percent >= min && b.percent <= max) {
                list.add(b);
            }
        }
        return list;
    }

    /** The ideas on a marked paragraph: the highlight's own remark. */
    public synchronized int getParagraphIdeaCount(int chapterId, double groupId, BookHighLight highLight) {
        return getParagraphIdeaList(chapterId, groupId, highLight).size();
    }

    public synchronized ArrayList<IdeaItem> getParagraphIdeaList(int chapterId, double groupId, BookHighLight highLight) {
        ArrayList<IdeaItem> list = new ArrayList<>();
        for (BookHighLight n : mNotes) {
            if (chapterOf(n) == chapterId && (highLight == null ? n.getGroupId() == groupId : n == highLight) && n.hasRemark) {
                list.add(n);
            }
        }
        return list;
    }

    /** The remark of a paragraph that the user marked (chapter 1-based), or null. */
    public synchronized String getParagraphRemark(int chapterId, int paragraph) {
        for (BookHighLight n : mNotes) {
            if (chapterOf(n) == chapterId && n.getGroupId() == paragraph && n.hasRemark) {
                return n.remark;
            }
        }
        return null;
    }

    /** Whether the paragraph's ideas are hidden (none are). */
    public boolean isIdeaFiltered(int chapterId, int paragraph) {
        return false;
    }

    /** Loads a chapter's ideas and tells which chapters changed. */
    public void loadIdeas(int chapterId, IdeaChangeListener listener) {
        if (listener != null) {
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(chapterId);
            listener.onChapterIdsChanged(false, ids);
        }
    }

    /** A page of a page's ideas (count a page). */
    public void loadIdeas(int chapterId, float min, float max, int page, int count, String requestId, IdeaListener listener) {
        deliver(getPageIdeaList(chapterId, min, max), page, count, listener);
    }

    /** A page of a paragraph's ideas. */
    public void loadIdeas(int chapterId, double groupId, BookHighLight highLight, int page, int count, String requestId, IdeaListener listener) {
        deliver(getParagraphIdeaList(chapterId, groupId, highLight), page, count, listener);
    }

    private static void deliver(ArrayList<IdeaItem> all, int page, int count, IdeaListener listener) {
        if (listener == null) {
            return;
        }
        int from = Math.min(all.size(), Math.max(0, (page - 1) * count));
        int to = Math.min(all.size(), from + count);
        int total = count <= 0 ? 1 : (all.size() + count - 1) / count;
        listener.onLoadResult(true, new ArrayList<>(all.subList(from, to)), page, total, to < all.size());
    }

    public void onWindowClosed(boolean fromPage) {
    }

    public void clearCache() {
    }

    /** The reader leaves the chapter (1-based); its ideas are kept for the book. */
    public void release(int chapterId) {
    }
}
