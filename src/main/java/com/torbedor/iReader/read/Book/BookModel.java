package com.torbedor.iReader.read.Book;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import notesync.HighLightKeyUtil;

/**
 * A book as the reader holds it: its shelf row (BookItem), its reading position, its bookmarks and
 * highlights, and the page and chapter moves, which the layout engine (LayoutCore) carries out.
 */
public abstract class BookModel {
    public static final int TYPE_TXT = 1;
    public static final int TYPE_EPUB = 2;
    /** A serialized epub (.zyepub, its catalogue; the chapters come from the server one at a time). */
    public static final int TYPE_SERIALIZED_EPUB = 24;

    protected final BookItem mBookItem;
    protected LayoutCore mCore;
    protected String mPosition;
    protected String mLastPosition;
    protected boolean mCloudBook;
    protected WeakReference<IdeaManager> mIdeaManager;
    protected WeakReference<?> mFragmentRef;
    protected final ArrayList<BookHighLight> mHighlights = new ArrayList<>();

    protected BookModel(BookItem item) {
        mBookItem = item;
        mPosition = item.mReadPosition;
    }

    /**
     * The book of that file: its shelf row when it is on the shelf, else a new row that is not
     * saved until the book is added (addToShelf). Null when the file is missing or of a kind that
     * the reader doesn't open.
     */
    public static BookModel create(String path) {
        // isFile is false for a directory as well as for a missing path, so neither opens.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        int type = typeOf(path);
        if (type == 0) {
            return null;
        }
        BookItem item = DBAdapter.getInstance().queryBook(path);
        if (item == null) {
            // A book off the shelf keeps mID 0, so the bookmarks made on it are stored under book
            // id 0 until addToShelf passes them on.
            DBAdapter.getInstance().takeMarksOfUnsavedBook(0);
            item = new BookItem();
            item.mFile = path;
            item.mType = type;
            String name = new File(path).getName();
            // Drops only the last extension: "a.b.txt" gives "a.b". A dot at index 0 keeps the
            // whole name, so ".txt" stays ".txt".
            int dot = name.lastIndexOf('.');
            item.mName = dot > 0 ? name.substring(0, dot) : name;
        }
        if (type == TYPE_SERIALIZED_EPUB) {
            return new SerializedEpubBook(item);
        }
        return type == TYPE_EPUB ? new EpubBook(item) : new TxtBook(item);
    }

    static int typeOf(String path) {
        // Case does not matter: "Book.TXT" opens as a txt.
        String lower = path.toLowerCase();
        if (lower.endsWith(".txt")) {
            return TYPE_TXT;
        }
        if (lower.endsWith(".epub")) {
            return TYPE_EPUB;
        }
        if (lower.endsWith(".zyepub")) {
            return TYPE_SERIALIZED_EPUB;
        }
        // 0 means a kind the reader doesn't open; create returns null for it.
        return 0;
    }

    /** Puts the book on the shelf (a new row) or saves its row. */
    public static void addToShelf(BookItem item) {
        if (item == null) {
            return;
        }
        item.mShelfHide = false;
        // A positive mID means the row exists; 0 means it was never inserted.
        if (item.mID > 0) {
            DBAdapter.getInstance().updateBook(item);
        } else {
            DBAdapter.getInstance().insertBook(item);
            // Relies on insertBook having set item.mID. The bookmarks kept under id 0 move to that
            // id.
            DBAdapter.getInstance().takeMarksOfUnsavedBook(item.mID);
        }
    }

    /** Saves the row of a book that is on the shelf. */
    public static void updateBook(BookItem item) {
        // A book off the shelf (mID 0) is never written, so its changes live only in this object.
        if (item != null && item.mID > 0) {
            DBAdapter.getInstance().updateBook(item);
        }
    }

    public BookItem getBookItem() {
        return mBookItem;
    }

    public String getBookName() {
        return mBookItem.mName;
    }

    public String getAuthor() {
        return mBookItem.mAuthor;
    }

    public int getBookType() {
        return mBookItem.mType;
    }

    public void setLayoutCore(LayoutCore core) {
        mCore = core;
    }

    // ---- opening

    public boolean isReady() {
        // The engine may hold another file, so the book counts as ready only when the open path is
        // this book's.
        return mCore != null && mCore.isBookOpened() && TextUtils.equals(mCore.getBookPath(), mBookItem.mFile);
    }

    public boolean isLoaded() {
        return isReady();
    }

    /** Opens the book in the engine at its position; the engine reports the result to the reader. */
    public void open() {
        if (mCore != null) {
            mCore.setBookId(mBookItem.mBookID);
            if (mCore.openBook(mBookItem.mFile, mPosition)) {
                loadHighlights();
            }
        }
    }

    public boolean checkOpenResult() {
        return mCore != null && mCore.isBookOpened();
    }

    public void preload(boolean force) {
    }

    public void refresh() {
        if (mCore != null) {
            mCore.onRefreshPage(true);
        }
    }

    // ---- position

    /** The current position: the engine's once the book is open, else the one it was opened at. */
    public String getPosition() {
        // Before this book is open, the engine's position may belong to another book, so the
        // stored one is used.
        if (isReady()) {
            return mCore.getPosition();
        }
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public String getReadPosition() {
        return getPosition();
    }

    public String getInitialPosition() {
        return core.createPosition(0, 0, false);
    }

    /**
     * Keeps the engine's position and the percent read in the book's row (saved when the book is on
     * the shelf), so that the book reopens there.
     */
    public void setReadProgress(int chapter, int page) {
        // When the book is not open, the stored position stays as it was; the row is still saved
        // below.
        if (isReady()) {
            mPosition = mCore.getPosition();
            mBookItem.mReadPosition = mPosition;
            mBookItem.mReadPercent = mCore.getPositionPercent();
            mBookItem.mReadTime = System.currentTimeMillis();
        }
        // This saves nothing for a book off the shelf (see updateBook), so its progress lasts only
        // as long as this object.
        updateBook(mBookItem);
    }

    /** Remembers where the reader was before a jump, for the progress bar's "back" button. */
    public void recordPosition(String position) {
        mLastPosition = position;
    }

    public String getLastPosition() {
        return mLastPosition;
    }

    public int getChapterIndex() {
        if (isReady()) {
            return mCore.getChapIndexCur();
        }
        // Before opening, the chapter is read out of the stored position string.
        return core.getPositionChapIndex(mPosition);
    }

    public int getCurrentChapterId() {
        // Chapter ids are 1-based: index 0 is id 1. getChapterIdByIndex maps the same way.
        return getChapterIndex() + 1;
    }

    public int getChapterIdByIndex(int index) {
        return index + 1;
    }

    public int getChapterCount() {
        return mCore == null ? 0 : mCore.getCatalogCount();
    }

    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        return mCore == null ? new ArrayList<ChapterItem>() : mCore.getCatalogList();
    }

    public void setReadChapter(int chapterIndex) {
    }

    // ---- moves

    public boolean nextPage(int x, int y) {
        return mCore != null && mCore.onNextPage(x, y);
    }

    public boolean prevPage(int x, int y) {
        return mCore != null && mCore.onPrevPage(x, y);
    }

    public boolean nextChapter() {
        return mCore != null && mCore.onNextChap();
    }

    public boolean prevChapter() {
        return mCore != null && mCore.onPrevChap();
    }

    public boolean hasNextChapter() {
        // With 5 chapters, index 3 has a next one and index 4 has not. With no engine the count is
        // 0, so the answer is false.
        return getChapterIndex() + 1 < getChapterCount();
    }

    public boolean hasPrevChapter() {
        return getChapterIndex() > 0;
    }

    /** Turns to that page of the current chapter. */
    public void jumpToPage(int page) {
        if (mCore == null) {
            return;
        }
        // Turns one page at a time toward the target: from page 2 to page 5 takes three next-page
        // moves. A refused move ends the loop, so the turn stops at the chapter's edge. The touch
        // point passed is 0, 0.
        int diff = page - mCore.getCurPageIndexInChapter();
        for (; diff > 0 && mCore.onNextPage(0, 0); diff--) {
        }
        for (; diff < 0 && mCore.onPrevPage(0, 0); diff++) {
        }
    }

    /** To a percent (0..1) of the book. */
    public void jumpToPercent(float percent) {
        if (mCore != null) {
            mCore.onGotoPercent(percent);
        }
    }

    public void jumpToPosition(String position) {
        if (mCore != null) {
            mCore.onGotoPosition(position);
        }
    }

    public void setPageOffset(float x, float y) {
    }

    public void scrollTo(float x, float y) {
    }

    // ---- bookmarks

    public ArrayList<BookMark> getBookMarks() {
        return DBAdapter.getInstance().queryBookMarks(mBookItem.mID);
    }

    /** Whether a bookmark stands on the current page (position null) or at that position. */
    public boolean hasBookMark(String position, int x, int y) {
        for (BookMark mark : getBookMarks()) {
            // With no position, the engine decides whether the mark lies on the page shown; with
            // no engine, nothing matches.
            if (position == null ? mCore != null && mCore.isPositionInCurPage(mark.mPositon) : position.equals(mark.mPositon)) {
                return true;
            }
        }
        return false;
    }

    /** Adds a bookmark at the current page (position null) or at that position, with the page's first words. */
    public boolean addBookMark(String position, int x, int y) {
        if (mCore == null) {
            return false;
        }
        BookMark mark = new BookMark();
        mark.mBookID = mBookItem.mID;
        // With no position, the mark goes at the page's first position.
        mark.mPositon = position == null ? mCore.getPageMinPosition() : position;
        String text = mCore.getPageContent();
        text = text == null ? "" : text.trim();
        // A 100-character page gives its first 40 characters.
        mark.mSummary = text.length() > 40 ? text.substring(0, 40) : text;
        mark.mPercent = mCore.getPositionPercent();
        mark.mDate = System.currentTimeMillis();
        // A row id above 0 means the mark was stored.
        return DBAdapter.getInstance().insertBookMark(mark) > 0;
    }

    public boolean deleteBookMarks(ArrayList<BookMark> marks) {
        boolean all = true;
        for (BookMark mark : marks) {
            // Keeps deleting after a failure. The result is false if any deletion failed, and true
            // for an empty list.
            all &= DBAdapter.getInstance().deleteBookMark(mark.mID);
        }
        return all;
    }

    /** The keys under which the book's bookmarks are synced (their positions). */
    public ArrayList<BookMark> getBookUniques() {
        return getBookMarks();
    }

    // ---- highlights and ideas (kept in DBAdapter's highlight table, under the book's row)

    /** The highlight of the engine's selection (addHighlight), as HighlightableBook gives it. */
    public BookHighLight createHighlight(String remark, int color, boolean save) {
        // Finds the new highlight in mHighlights by the id that addHighlight returned.
        long id = addHighlight(remark, color);
        for (BookHighLight h : mHighlights) {
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    /**
     * Highlights the selection with that colour and stores it; returns its id (its row), or -1 when
     * there is no selection or the same text is marked already.
     */
    public long addHighlight(String content, int color) {
        // Only a live selection in the engine can be highlighted.
        if (mCore == null || !mCore.isSelecting()) {
            return -1;
        }
        BookHighLight h = new BookHighLight();
        h.bookId = mBookItem.mID;
        h.color = color;
        h.positionS = mCore.getHighlightPosition(true);
        h.positionE = mCore.getHighlightPosition(false);
        // A held highlight with the same start and end counts as a repeat: the selection is
        // dropped and nothing is stored.
        for (BookHighLight old : mHighlights) {
            if (TextUtils.equals(old.positionS, h.positionS) && TextUtils.equals(old.positionE, h.positionE)) {
                mCore.exitHighlight();
                return -1;
            }
        }
        h.summary = mCore.getHighlightContent(-1, 0);
        h.remark = content;
        h.hasRemark = !TextUtils.isEmpty(content);
        // style holds the time of the last change; updateHighlightRemark sets it again.
        h.style = System.currentTimeMillis();
        h.chapterName = mCore.getChapterNameByPosition(h.positionS);
        h.unique = HighLightKeyUtil.getHighlightUnique(HighLightKeyUtil.getBookUnique(mBookItem),
                h.positionS, h.positionE);
        h.mIdea = new BookHighLight.Idea();
        // Stored first, because the engine item below and the returned value both use h.id, which
        // the insert must fill.
        DBAdapter.getInstance().insertHighLight(h);
        mHighlights.add(h);
        mCore.addHighlightItem(h.id, h.positionS, h.positionE, color, h.getType());
        mCore.exitHighlight();
        return h.id;
    }

    /** The book's stored highlights (a book on the shelf), handed to the engine to be drawn. */
    private void loadHighlights() {
        mHighlights.clear();
        // A book off the shelf has no row, so no highlights are read for it.
        if (mBookItem.mID > 0) {
            mHighlights.addAll(DBAdapter.getInstance().queryHighLightsByBook(mBookItem.mID));
        }
        if (mCore != null) {
            for (BookHighLight h : mHighlights) {
                mCore.addHighlightItem(h.id, h.positionS, h.positionE, h.color, h.getType());
            }
        }
    }

    public void removeHighlight(BookHighLight h) {
        if (h == null) {
            return;
        }
        // Walks backward so that removing an entry skips none; every copy with that id goes.
        for (int i = mHighlights.size() - 1; i >= 0; i--) {
            if (mHighlights.get(i).id == h.id) {
                mHighlights.remove(i);
            }
        }
        // The row is deleted even when the list held no copy.
        DBAdapter.getInstance().deleteHighLight(h.id);
        // The idea manager is held weakly. Once it is gone, only the table and the engine are
        // updated.
        IdeaManager ideas = mIdeaManager == null ? null : mIdeaManager.get();
        if (ideas != null) {
            ideas.removeIdea(h);
        }
        if (mCore != null) {
            mCore.removeHighlightItem(h.id);
        }
    }

    public void removeSelectedHighlight() {
        if (mCore != null) {
            mCore.exitHighlight();
        }
    }

    public void changeHighlightColor(BookHighLight h, int color) {
        h.color = color;
        DBAdapter.getInstance().updateHighLight(h);
        keep(h);
        if (mCore != null) {
            mCore.editHighlightColor(h.id, color);
        }
    }

    /** A highlight's remark written, changed or cleared: stored, and drawn underlined while it has one. */
    public void updateHighlightRemark(BookHighLight h, String remark) {
        if (h == null) {
            return;
        }
        // Read before the remark changes, because the engine is given both the type it drew and
        // the new one.
        int oldType = h.getType();
        h.remark = remark;
        h.hasRemark = !TextUtils.isEmpty(remark);
        h.style = System.currentTimeMillis();
        DBAdapter.getInstance().updateHighLight(h);
        keep(h);
        if (mCore != null) {
            mCore.editHighlightItem(h.id, oldType, h.getType());
        }
    }

    /** The highlight as it now stands replaces the book's copy of it (the reader may hold the table's). */
    private void keep(BookHighLight h) {
        // Replaces every entry with that id; a highlight that is not held is not added.
        for (int i = 0; i < mHighlights.size(); i++) {
            if (mHighlights.get(i).id == h.id) {
                mHighlights.set(i, h);
            }
        }
    }

    public void updateIdeaRemark(LocalIdeaBean idea, String remark) {
        if (idea instanceof BookHighLight) {
            updateHighlightRemark((BookHighLight) idea, remark);
        } else {
            // Other ideas only get the field set; nothing is stored here.
            idea.remark = remark;
        }
    }

    public void removeIdea(LocalIdeaBean idea) {
        if (idea instanceof BookHighLight) {
            removeHighlight((BookHighLight) idea);
        }
    }

    /** The highlights and notes made while the book is open. */
    public ArrayList<BookHighLight> getHighlights() {
        // Returns the list itself, not a copy.
        return mHighlights;
    }

    /** The engine let go of its highlights (notes synced): they are drawn again from the table. */
    public void onHighlightsCleared() {
        loadHighlights();
    }

    /** The highlights changed away from the reader (its notes list): the page shows them as stored. */
    public void reloadHighlights() {
        if (isReady()) {
            // Cleared first, because loadHighlights hands every stored highlight to the engine
            // again.
            mCore.clearHighlightItems();
            loadHighlights();
            mCore.onRefreshPage(false);
        }
    }

    public void setIdeaManager(WeakReference<IdeaManager> ideaManager) {
        mIdeaManager = ideaManager;
    }

    public void setFragmentRef(WeakReference<?> ref) {
        mFragmentRef = ref;
    }

    // ---- what the book allows

    public void setCloudBook(boolean cloud) {
        mCloudBook = cloud;
    }

    public boolean isLocalBook() {
        // mBookID 0 marks a local file and any other value a server book, so exactly one of
        // isLocalBook and isOnlineBook is true.
        return mBookItem.mBookID == 0;
    }

    public boolean isOnlineBook() {
        return mBookItem.mBookID != 0;
    }

    public boolean isSerial() {
        return false;
    }

    public boolean isFree() {
        return true;
    }

    public boolean isFineBook() {
        return false;
    }

    public boolean isUnsupported() {
        return false;
    }

    public boolean canChangeLanguage() {
        return true;
    }

    public boolean needCheckFont() {
        return false;
    }

    public boolean isTtsEnabled() {
        return true;
    }

    public boolean isScrollNotSupported() {
        return false;
    }

    public boolean isIdeaCountEnabled() {
        return false;
    }

    /** 0: the reader's direction setting applies; other values fix the book's direction. */
    public int getFixedLayoutType() {
        return 0;
    }

    public boolean isFixedLayout() {
        return getFixedLayoutType() != 0;
    }

    /** Whether the book itself says horizontal or vertical (then isVerticalLayout tells which). */
    public boolean hasVerticalLayout() {
        return false;
    }

    public boolean isVerticalLayout() {
        return false;
    }

    /** Whether the book's own colours stay in the night mode (pictures of a fixed-layout book). */
    public boolean getRenderMode() {
        // Follows isFixedLayout, as getNightOption below does.
        return isFixedLayout();
    }

    public boolean getNightOption() {
        return isFixedLayout();
    }
}
