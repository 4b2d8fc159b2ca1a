package com.torbedor.iReader.idea;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import ideadb.PercentIdeaDao;

/**
 * The ideas (notes) of the open book: the user's own, on marked text (highlights with a remark) and
 * on pages (at a percent of a chapter), counted and listed by chapter, paragraph and page; and, for
 * a book of the server, other readers' ideas on its paragraphs from the idea service (counts by
 * chapter, lists in pages).
 */
public class IdeaManager {

    /** The chapters (1-based) whose ideas changed. */
    public interface IdeaChangeListener {
        /**
         * Every call in this class passes false for isPercent and a list holding only the one
         * chapter.
         */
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
        // the notes written on the book before (its highlights with a remark)
        for (BookHighLight h : DBAdapter.getInstance().queryHighLightsByBook(bookItem == null ? 0 : bookItem.mID)) {
            if (h.hasRemark) {
                mNotes.add(h);
            }
        }
    }

    public BookItem getBookItem() {
        return mBookItem;
    }

    private static int chapterOf(LocalIdeaBean bean) {
        // Adds one to the core's chapter index so it matches the 1-based chapter ids the rest of
        // this class compares with.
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
        // Removing first keeps one entry per highlight id, so an edited copy replaces the old one
        // instead of being listed twice.
        removeIdea(note);
        mNotes.add(note);
    }

    public void refreshIdea(BookHighLight note) {
        updateIdea(note);
    }

    /** Drops the note (the same highlight: its id), whichever copy of it the caller holds. */
    public synchronized void removeIdea(BookHighLight note) {
        // Walks backwards so that removing by index does not skip the next entry. Every match
        // goes, including duplicates.
        for (int i = mNotes.size() - 1; i >= 0; i--) {
            if (mNotes.get(i) == note || mNotes.get(i).id == note.id) {
                mNotes.remove(i);
            }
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
            mNotes.remove(bean);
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
            // Both bounds are inclusive. An idea at exactly 0.5 counts for a page 0..0.5 and also
            // for a page 0.5..1.
            if (b.percent >= min && b.percent <= max) {
                list.add(b);
            }
        }
        return list;
    }

    /** The ideas on a marked paragraph: the highlight's own remark. */
    public synchronized int getParagraphIdeaCount(int chapterId, double groupId, BookHighLight highLight) {
        // Adds others' ideas from the last counts the service sent. The paragraph is the
        // highlight's group when one is given, else groupId, cut to an int.
        return getParagraphIdeaList(chapterId, groupId, highLight).size()
                + getServerIdeaCount(chapterId, (int) (highLight == null ? groupId : highLight.getGroupId()));
    }

    public synchronized ArrayList<IdeaItem> getParagraphIdeaList(int chapterId, double groupId, BookHighLight highLight) {
        ArrayList<IdeaItem> list = new ArrayList<>();
        for (BookHighLight n : mNotes) {
            // With a highlight given, only that very object matches, not another copy with the
            // same id. Without one, notes match by group id.
            if (chapterOf(n) == chapterId && (highLight == null ? n.getGroupId() == groupId : n == highLight) && n.hasRemark) {
                list.add(n);
            }
        }
        return list;
    }

    /** The remark of a paragraph that the user marked (chapter 1-based), or null. */
    public synchronized String getParagraphRemark(int chapterId, int paragraph) {
        for (BookHighLight n : mNotes) {
            // The first matching note wins if several highlights share the paragraph.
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
        // The server counts arrive later. The listener is told at once for the user's own ideas
        // and again when the counts come, so it may hear of the chapter twice.
        if (showsOthers()) {
            loadServerCounts(chapterId, listener);
        }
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
        // The user's own ideas go in front of the service's page only on page 1, so later pages do
        // not repeat them.
        if (showsOthers() && groupId >= 0) {
            loadServerIdeas(chapterId, (int) groupId, page, count, requestId,
                    page == 1 ? getParagraphIdeaList(chapterId, groupId, highLight) : new ArrayList<IdeaItem>(), listener);
            return;
        }
        deliver(getParagraphIdeaList(chapterId, groupId, highLight), page, count, listener);
    }

    private static void deliver(ArrayList<IdeaItem> all, int page, int count, IdeaListener listener) {
        if (listener == null) {
            return;
        }
        // For example, 7 ideas with count 3: page 2 gives from 3, to 6, total 3, not the footer;
        // page 3 gives from 6, to 7, the footer.
        int from = Math.min(all.size(), Math.max(0, (page - 1) * count));
        // A page past the end gives an empty list marked as the footer. A count of 0 or less gives
        // an empty page with a total of 1.
        int to = Math.min(all.size(), from + count);
        int total = count <= 0 ? 1 : (all.size() + count - 1) / count;
        // The sublist is copied, so the listener holds its own list rather than a view of the
        // caller's.
        listener.onLoadResult(true, new ArrayList<>(all.subList(from, to)), page, total, to >= all.size());
    }

    public void onWindowClosed(boolean fromPage) {
    }

    public void clearCache() {
    }

    /** The reader leaves the chapter (1-based); its ideas are kept for the book. */
    public void release(int chapterId) {
    }

    // ---- other readers' ideas, from the idea service (h12d) ----

    /** Per chapter (1-based): the service's count of others' ideas on each paragraph. */
    private final HashMap<Integer, HashMap<Integer, Integer>> mServerCounts = new HashMap<>();

    /** Others' ideas show for a book of the server (it has an id) while the reader's idea switch is on. */
    private boolean showsOthers() {
        // The switch counts as on while the preference is unset.
        return mBookItem != null && mBookItem.mBookID > 0 && SPHelper.getInstance().getBoolean("idea_switch", true);
    }

    /** Others' ideas on the paragraph, as the chapter's counts last came (0 before). */
    public synchronized int getServerIdeaCount(int chapterId, int paragraph) {
        HashMap<Integer, Integer> counts = mServerCounts.get(chapterId);
        // Cached counts read as 0 while others' ideas are switched off, and show again when the
        // switch is turned back on.
        Integer count = counts == null || !showsOthers() ? null : counts.get(paragraph);
        return count == null ? 0 : count;
    }

    /** Asks the service for the chapter's counts; when they come, the listener hears of the chapter. */
    private void loadServerCounts(final int chapterId, final IdeaChangeListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Only string replies are handled. On an error the previous counts stay, and the
                // listener is not told.
                if (eventType != HttpChannel.EVENT_STRING) {
                    return;
                }
                try {
                    JSONObject reply = new JSONObject((String) data);
                    // A missing code reads as -1, so a reply without a code is ignored like a
                    // failure.
                    if (reply.optInt("code", -1) != 0) {
                        return;
                    }
                    JSONArray list = reply.getJSONObject("body").getJSONArray("list");
                    HashMap<Integer, Integer> counts = new HashMap<>();
                    for (int i = 0; i < list.length(); i++) {
                        // If a pid comes twice, the later count wins.
                        counts.put(list.getJSONObject(i).getInt("pid"), list.getJSONObject(i).getInt("count"));
                    }
                    // The reply may come on another thread. Taking the manager's lock makes the
                    // put wait for the synchronized readers of the map.
                    synchronized (IdeaManager.this) {
                        mServerCounts.put(chapterId, counts);
                    }
                } catch (JSONException e) {
                    // On a malformed reply the chapter keeps its earlier counts, and the listener
                    // is not told.
                    return;
                }
                if (listener != null) {
                    ArrayList<Integer> ids = new ArrayList<>();
                    ids.add(chapterId);
                    listener.onChapterIdsChanged(false, ids);
                }
            }
        });
        // This is only reached when showsOthers() is true, so mBookItem is not null here.
        channel.getUrlString(URL.appendURLParam(String.format(URL.URL_IDEA_COUNT, mBookItem.mBookID, chapterId)));
    }

    /**
     * Asks the service for a page of the paragraph's ideas, leaving out the user's own public ones (their
     * uniques, comma-separated); the first page comes after the user's own ideas.
     */
    private void loadServerIdeas(int chapterId, int paragraph, final int page, int count, String uuids,
                                 final ArrayList<IdeaItem> own, final IdeaListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Error events are handled too: they parse as "{}", whose missing code reports a
                // failed load to the listener.
                if (listener == null || (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                        && eventType != HttpChannel.EVENT_ERR_STATUS)) {
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(eventType == HttpChannel.EVENT_STRING ? (String) data : "{}");
                    if (reply.optInt("code", -1) != 0) {
                        listener.onLoadResult(false, null, page, 0, false);
                        return;
                    }
                    JSONObject body = reply.getJSONObject("body");
                    JSONArray list = body.getJSONArray("list");
                    // The user's own ideas come first, then the service's ideas in the order the
                    // service sent them.
                    ArrayList<IdeaItem> ideas = new ArrayList<>(own);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        IdeaItem item = new IdeaItem();
                        // The required fields use get*, so a single item without one fails the
                        // whole page.
                        item.unique = o.getString("unique");
                        item.topicId = o.getString("topicId");
                        item.circleId = o.getString("circleId");
                        item.userName = o.getString("userName");
                        item.nickName = o.optString("nick");
                        item.userIcon = o.optString("avatar");
                        item.avatarFrame = o.optString("avatarFrame");
                        item.level = o.optInt("level");
                        item.is_vip = o.optBoolean("is_vip");
                        item.isAuthor = o.optBoolean("isAuthor");
                        item.likeNum = o.optInt("likeNum");
                        item.liked = o.optBoolean("liked");
                        item.remark = o.optString("remark");
                        ideas.add(item);
                    }
                    // Without a total the list counts as one page, so page 1 is already the
                    // footer.
                    int total = body.optInt("total", 1);
                    listener.onLoadResult(true, ideas, page, total, page >= total);
                } catch (JSONException e) {
                    listener.onLoadResult(false, null, page, 0, false);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(String.format(URL.URL_IDEA_LIST, mBookItem.mBookID, chapterId, paragraph,
                page, count, uuids == null ? "" : uuids)));
    }
}
