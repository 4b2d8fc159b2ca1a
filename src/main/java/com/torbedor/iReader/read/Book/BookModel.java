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
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        int type = typeOf(path);
        if (type == 0) {
            return null;
        }
        BookItem item = DBAdapter.getInstance().queryBook(path);
        if (item == null) {
            item = new BookItem();
            item.mFile = path;
            item.mType = type;
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            item.mName = dot > 0 ? name.substring(0, dot) : name;
        }
        return type == TYPE_EPUB ? new EpubBook(item) : new TxtBook(item);
    }

    static int typeOf(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".txt")) {
            return TYPE_TXT;
        }
        if (lower.endsWith(".epub")) {
            return TYPE_EPUB;
        }
        return 0;
    }

    /** Puts the book on the shelf (a new row) or saves its row. */
    public static void addToShelf(BookItem item) {
        if (item == null) {
            return;
        }
        item.mShelfHide = false;
        if (item.mID > 0) {
            DBAdapter.getInstance().updateBook(item);
        } else {
            DBAdapter.getInstance().insertBook(item);
        }
    }

    /** Saves the row of a book that is on the shelf. */
    public static void updateBook(BookItem item) {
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
        return mCore != null && mCore.isBookOpened() && TextUtils.equals(mCore.getBookPath(), mBookItem.mFile);
    }

    public boolean isLoaded() {
        return isReady();
    }

    /** Opens the book in the engine at its position; the engine reports the result to the reader. */
    public void open() {
        if (mCore != null) {
            mCore.setBookId(mBookItem.mBookID);
            mCore.openBook(mBookItem.mFile, mPosition);
        }
    }

    /** Whether the book opened; when it has, the engine draws its stored highlights. */
    public boolean checkOpenResult() {
        boolean opened = mCore != null && mCore.isBookOpened();
        if (opened) {
            mHighlights.clear();
            mHighlights.addAll(DBAdapter.getInstance().queryHighLightsByBook(mBookItem.mID));
            for (BookHighLight h : mHighlights) {
                mCore.addHighlightItem(h.id, h.positionS, h.positionE, h.color, h.getType());
            }
        }
        return opened;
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
        if (isReady()) {
            mPosition = mCore.getPosition();
            mBookItem.mReadPosition = mPosition;
            mBookItem.mReadPercent = mCore.getPositionPercent();
            mBookItem.mReadTime = System.currentTimeMillis();
        }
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
        return core.getPositionChapIndex(mPosition);
    }

    public int getCurrentChapterId() {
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
        mark.mPositon = position == null ? mCore.getPageMinPosition() : position;
        String text = mCore.getPageContent();
        text = text == null ? "" : text.trim();
        mark.mSummary = text.length() > 40 ? text.substring(0, 40) : text;
        mark.mPercent = mCore.getPositionPercent();
        mark.mDate = System.currentTimeMillis();
        return DBAdapter.getInstance().insertBookMark(mark) > 0;
    }

    public boolean deleteBookMarks(ArrayList<BookMark> marks) {
        boolean all = true;
        for (BookMark mark : marks) {
            all &= DBAdapter.getInstance().deleteBookMark(mark.mID);
        }
        return all;
    }

    /** The keys under which the book's bookmarks are synced (their positions). */
    public ArrayList<BookMark> getBookUniques() {
        return getBookMarks();
    }

    // ---- highlights and ideas (kept in the highlight table, drawn while the book is open)

    /** Highlights the selection with that colour and stores it; returns its id, or -1 when there is no selection. */
    public long addHighlight(String content, int color) {
        if (mCore == null || !mCore.isSelecting()) {
            return -1;
        }
        BookHighLight h = new BookHighLight();
        h.bookId = mBookItem.mID;
        h.color = color;
        h.positionS = mCore.getHighlightPosition(true);
        h.positionE = mCore.getHighlightPosition(false);
        h.summary = mCore.getHighlightContent(-1, 0);
        h.remark = content;
        h.hasRemark = !TextUtils.isEmpty(content);
        h.unique = HighLightKeyUtil.getHighlightUnique(HighLightKeyUtil.getBookUnique(mBookItem), h.positionS, h.positionE);
        h.chapterName = mCore.getChapterNameByPosition(h.positionS);
        h.style = System.currentTimeMillis();
        // the idea side, placed in its chapter and paragraph when a note is written on it
        h.mIdea = new BookHighLight.Idea();
        if (DBAdapter.getInstance().insertHighLight(h) < 0) {
            return -1;
        }
        mHighlights.add(h);
        mCore.addHighlightItem(h.id, h.positionS, h.positionE, color, h.getType());
        mCore.exitHighlight();
        return h.id;
    }

    public void removeHighlight(BookHighLight h) {
        if (h == null) {
            return;
        }
        DBAdapter.getInstance().deleteHighLight(h.id);
        mHighlights.remove(held(h));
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
        store(h);
        if (mCore != null) {
            mCore.editHighlightColor(h.id, color);
        }
    }

    /** Writes the highlight's remark (a note is drawn underlined, a plain highlight filled). */
    public void updateHighlightRemark(BookHighLight h, String remark) {
        if (h == null) {
            return;
        }
        int type = h.getType();
        h.remark = remark;
        h.hasRemark = !TextUtils.isEmpty(remark);
        h.style = System.currentTimeMillis();
        store(h);
        if (mCore != null) {
            mCore.editHighlightItem(h.id, type, h.getType());
        }
    }

    public void updateIdeaRemark(LocalIdeaBean idea, String remark) {
        if (idea instanceof BookHighLight) {
            updateHighlightRemark((BookHighLight) idea, remark);
        } else {
            idea.remark = remark;
        }
    }

    public void removeIdea(LocalIdeaBean idea) {
        if (idea instanceof BookHighLight) {
            removeHighlight((BookHighLight) idea);
        }
    }

    /** The book's highlights and notes. */
    public ArrayList<BookHighLight> getHighlights() {
        return mHighlights;
    }

    /** The held copy of a highlight (by its id): the reader also works on copies read from the table. */
    private BookHighLight held(BookHighLight h) {
        for (BookHighLight o : mHighlights) {
            if (o.id == h.id) {
                return o;
            }
        }
        return null;
    }

    private void store(BookHighLight h) {
        DBAdapter.getInstance().updateHighLight(h);
        BookHighLight o = held(h);
        if (o != null && o != h) {
            mHighlights.set(mHighlights.indexOf(o), h);
        }
    }

    public void onHighlightsCleared() {
        mHighlights.clear();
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
        return isFixedLayout();
    }

    public boolean getNightOption() {
        return isFixedLayout();
    }
}
