/*
 * Stand-in for the native layout and render engine (JNI.runtime.LayoutCore). A plain engine that lets
 * the reader's own code run on real books:
 * - opens a UTF-8 .txt (chapters split at heading lines) or an .epub (the spine's documents, tags
 *   stripped, titled from the table of contents) — BookSource;
 * - lays each chapter out into pages of the view's size with the configured font size, line and
 *   paragraph spacing, padding and margins — Pager;
 * - draws the current page (background colour or image, text, highlights, selection, search hits and
 *   the info bars) on the view's canvas: the engine puts a drawable in the view's overlay, so any View
 *   shows the page in its draw(); the view's size, from its layout or from onSurfaceChange, sets the
 *   page size;
 * - turns by page (taps on the page's sides, swipes, volume and arrow keys: the key codes are
 *   Android's KeyEvent codes and actions) and by chapter, scrolls automatically, and reports the
 *   position in core's form ("<chapter>,<offset>");
 * - answers the catalogue, the page's text, selection, highlights and search with the page's text;
 * - lays out an .epub's images, each fitted into the text area, and draws them; the book's images,
 *   in reading order, are its one gallery (GALLERY_ID), which a tap on an image opens at it;
 * - while the reader listens (setListening), a tap on the page's middle asks for the listen window;
 * - a serialized epub (.zyepub): the reader hands it the catalogue with each chapter's file; the engine
 *   lays a chapter out once its file is there (else MSG_NEED_CHAPTER) and the reader's JNITokenLoader
 *   gives its key (else MSG_NEED_DRM_TOKEN); a chapter that isn't on the device may show the reader's
 *   fee page (onLoadFeeHtml) in its place, whose links (<a href>) a tap on their line follows (MSG_LINK);
 * - shows the reader's ad pages: one before a page (onLoadPagePatchHtml) and a chapter's end pages after
 *   its last page (onLoadChapterPatchItems); a tap on their middle is the ad's link (MSG_LINK).
 * It talks to the reader through the handler of the view's activity (the MSG_ codes below, the ones
 * the reader's handleMessage takes) and through JNIEventCallback / JNITokenLoader.
 * Start: once the view has a size, MSG_LOAD_BOOK asks the reader to open its book (openBook); the
 * open's result comes as MSG_BOOK_OPENED (then isBookOpened / getOpenError).
 */
package com.torbedor.iReader.JNI.runtime;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Locale;

public class LayoutCore extends core {

    // Messages to the reader's handler (what, arg1, arg2, obj)
    /** The view has its size: open the book now. */
    public static final int MSG_LOAD_BOOK = 90001;
    /** The open finished (isBookOpened / getOpenError tell how). */
    public static final int MSG_BOOK_OPENED = 90004;
    /** A turn back on the book's first page. */
    public static final int MSG_FIRST_PAGE = 90006;
    /** A turn on the book's last page. */
    public static final int MSG_LAST_PAGE = 90007;
    /** The book's end reached by auto scroll. */
    public static final int MSG_LAST_PAGE_FOOTER = 90008;
    /** A chapter that is not there is wanted: arg1 book id, arg2 chapter index. */
    public static final int MSG_NEED_CHAPTER = 90009;
    /** arg1 the book, arg2 the chapter (0-based) whose key the engine needs. */
    public static final int MSG_NEED_DRM_TOKEN = 90056;
    /** A tap on the page's middle: the menu. arg1 0 for a tap, 1 for the menu key. */
    public static final int MSG_MENU = 90012;
    /** A tap on the middle while scrolling automatically: the auto scroll window. */
    public static final int MSG_AUTO_SCROLL_WINDOW = 90014;
    /** Auto scroll started: keep the screen on. */
    public static final int MSG_SCREEN_ON = 90017;
    /** Auto scroll ended by a tap, a key or the book's end. */
    public static final int MSG_AUTO_SCROLL_QUIT = 90018;
    /** The volume keys while scrolling: faster (arg -1 to the stored speed) and slower. */
    public static final int MSG_AUTO_SCROLL_FASTER = 90019;
    public static final int MSG_AUTO_SCROLL_SLOWER = 90020;
    /** A tap on a highlight: arg1 its id (after MSG_TOUCH_RECT with its rectangle). */
    public static final int MSG_HIGHLIGHT_CLICK = 90023;
    /** A tap on a paragraph's idea mark: arg1 the paragraph, arg2 -3, obj JNIMessageInts(chapter index, 0) (after MSG_TOUCH_RECT). */
    public static final int MSG_IDEA_MARK_CLICK = 90024;
    /** A tap on the idea count in the bottom bar. */
    public static final int MSG_PAGE_IDEA_CLICK = 90066;
    public static final int MSG_LAYOUT_FINISHED = 90035;
    /** A link on the page tapped: obj JNIMessageStrs(the link, null). */
    public static final int MSG_LINK = 90026;
    /** The link of an inserted (ad) page. */
    public static final String AD_INSERT_LINK = "iReaderAdInsert://";
    /** The link of a chapter's end (ad) page. */
    public static final String AD_CHAPTER_END_LINK = "iReaderAdChapterEnd://";
    /** The rectangle touched: arg1 left, arg2 top, obj JNIMessageInts(right, bottom). */
    public static final int MSG_TOUCH_RECT = 90036;
    /** The page changed: arg1 1 when it is its chapter's last page. */
    public static final int MSG_PAGE_CHANGED = 90037;
    /** A tap on an image: its gallery opened large at it; arg1 the gallery's id, arg2 the image's index (after MSG_TOUCH_RECT with the image's box). */
    public static final int MSG_GALLERY_OPEN = 90052;

    // Bits of setConfigEnableFlag (Config_Read.getEnableFlag)
    public static final int FLAG_SHOW_TOP_INFOBAR = 1;
    public static final int FLAG_SHOW_BOTTOM_INFOBAR = 2;
    /** The bottom bar shows the page in the chapter rather than the percent read. */
    public static final int FLAG_POSITION_BY_PAGE = 4;
    /** Two pages side by side on a screen wider than high. */
    public static final int FLAG_TWO_PAGE = 8;
    /** A tap anywhere but the middle turns forward. */
    public static final int FLAG_FULLSCREEN_NEXT_PAGE = 16;

    /** setConfigEffectMode: none, sliding page, full page, vertical scroll. */
    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_PAGE = 1;
    public static final int EFFECT_FULL = 2;
    public static final int EFFECT_SCROLL = 3;

    /** setConfigScrollMode: the next page covers the page from the top; the page scrolls up. */
    public static final int SCROLL_COVER = 0;
    public static final int SCROLL_SMOOTH = 1;

    /** One match of search. */
    public static class SearchHit {
        public int chapIndex;
        public String chapName;
        public String positionS;
        public String positionE;
        /** The text around the match. */
        public String summary;
    }

    /** The draw callback (HighLighter): draws over each page and hears of the selection. */
    public interface CoreDrawCallback {
        void onDrawPage(Canvas canvas, LayoutCore core, Rect bounds);

        /** The selection changed (first and last rectangle of it); done: the finger left the screen. */
        void onSelectionChanged(LayoutCore core, RectF first, RectF last, boolean done);

        void onSelectionCleared(LayoutCore core);

        /** The paragraph whose idea mark is at the point (its rectangle into rect), or -1. */
        default int ideaMarkAt(int x, int y, Rect rect) {
            return -1;
        }
    }

    public volatile boolean mIsAutoScrolling;

    private final View mView;
    private final PageDrawable mDrawable = new PageDrawable();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private JNIEventCallback mEventCallback;
    private JNITokenLoader mTokenLoader;
    private CoreDrawCallback mDrawCallback;

    // configuration
    private int mEffectMode = EFFECT_PAGE;
    private int mEnableFlag = FLAG_SHOW_TOP_INFOBAR | FLAG_SHOW_BOTTOM_INFOBAR;
    private int mBgColor = 0xfff5eedc;
    private String mBgImgPath;
    private boolean mUseBgImg;
    private Bitmap mBgImg;
    private int mFontColor = 0xff333333;
    private float mLineSpacePer = 0.5f;
    private float mLineSpaceInnerPer = 0.25f;
    private float mSectSpacePer = 0.5f;
    private float mSectSpaceInnerPer = 0.5f;
    private int mScrollMode = SCROLL_COVER;
    private int mScrollSpeed = 30;
    private String mFontFamily;
    private String mFontEnFamily;
    private float mDefFontSize;
    private float mFontSize;
    private float mInfobarFontSize;
    private float mActiveImageBorder;
    private final RectF mMargin = new RectF();
    private final RectF mPadding = new RectF();
    private float mMiddleRidge;
    private boolean mLowMemory;
    private float mInfobarTopH = -1;
    private float mInfobarBottomH = -1;
    private boolean mVerticalLayout;
    private boolean mSerialFullProgress = true;
    private boolean mFullscreenBg;
    private RectF mIdeaRect;
    private String mInfoTime;
    private float mInfoPower = -1;
    private boolean mSystemFont = true;
    private boolean mFineBook;
    private int mLanguageMode;
    private boolean mConfigDirty = true;

    // the book
    private BookSource mBook;
    private String mBookPath;
    private boolean mOpened;
    private volatile boolean mCancelOpen;
    private ZLError mOpenError;
    private ZLError mLastError;
    private int mNetMaxChapter;
    private boolean mCatalogOver;
    private List<ChapterItem> mCatalog;
    private List<ChapterItem> mCatalogBuilding;
    private final HashMap<Integer, String> mCatalogFiles = new HashMap<>();
    private String mCatalogBookName;
    private String mCatalogAuthor;
    private int mWaitingChapter = -1;

    // layout
    private int mWidth;
    private int mHeight;
    private boolean mLoadAsked;
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mInfoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Pager mPager = new Pager(mPaint, mTitlePaint);
    private final HashMap<Integer, List<Pager.Page>> mPages = new HashMap<>();
    private int mChap;
    private int mPageIndex;
    /** A page the reader put before the page turned to or after a chapter's end, laid out from its HTML's text. */
    private Pager.Page mPatchPage;
    private String mPatchText;
    /** The link a tap on the patch page's middle reports; the chapter's end pages still to come. */
    private String mPatchLink;
    private List<JNIChapterPatchItem> mChapterEnd = new ArrayList<>();
    /** The chapter whose fee page shows (as mPatchPage), -1 for none; its links' texts and targets. */
    private int mFeeChap = -1;
    private final Map<String, String> mFeeLinks = new HashMap<>();
    /** A serialized epub's position to show once its chapter is laid out. */
    private int[] mSerialOpen;
    /** The page turned from, while the turn's effect runs (on a hardware-accelerated canvas only). */
    private Pager.Page mTurnFrom;
    private boolean mTurnForward;
    private long mTurnStart;
    private static final long TURN_MILLIS = 250;
    /** Vertical scroll (EFFECT_SCROLL) or auto scroll offset into the next page, in pixels. */
    private float mScrollY;

    // highlights, selection, search
    private static class HighlightItem {
        long id;
        int chap;
        int start;
        int end;
        int color;
        int type;
    }

    private final List<HighlightItem> mHighlights = new ArrayList<>();
    private boolean mSelecting;
    private int mSelChap;
    private int mSelStart;
    private int mSelEnd;
    private int mDragHandle;
    private String mSearchKeyword;

    // auto scroll
    private boolean mScrollSuspended;
    private long mLastTick;
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public LayoutCore(View view) {
        mView = view;
        mView.setWillNotDraw(false);
        mView.getOverlay().add(mDrawable);
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && b - t > 0) {
                    onSurfaceChange(r - l, b - t);
                }
            }
        });
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            onSurfaceChange(view.getWidth(), view.getHeight());
        }
    }

    // ------------------------------------------------------------------ callbacks and messages

    public void setEventCallback(JNIEventCallback callback) {
        mEventCallback = callback;
    }

    public void setTokenLoader(JNITokenLoader loader) {
        mTokenLoader = loader;
    }

    public void setCoreDrawCallback(CoreDrawCallback callback) {
        mDrawCallback = callback;
    }

    private Handler handler() {
        Context c = mView.getContext();
        while (c instanceof ContextWrapper && !(c instanceof ActivityBase)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof ActivityBase ? ((ActivityBase) c).getHandler() : APP.getCurrHandler();
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        Handler h = handler();
        if (h != null) {
            h.sendMessage(h.obtainMessage(what, arg1, arg2, obj));
        }
    }

    private void redraw() {
        mView.postInvalidate();
    }

    // ------------------------------------------------------------------ configuration

    public void setConfigEffectMode(int mode) {
        mEffectMode = mode;
    }

    public int getcurrentEffectMode() {
        return mEffectMode;
    }

    public void setConfigEnableFlag(int flag) {
        if (mEnableFlag != flag) {
            mEnableFlag = flag;
            mConfigDirty = true;
        }
    }

    public void setConfigBg(int color, String imgPath, boolean useImg) {
        mBgColor = color;
        if (!TextUtils.equals(imgPath, mBgImgPath)) {
            mBgImg = null;
        }
        mBgImgPath = imgPath;
        mUseBgImg = useImg;
    }

    public void setConfigFontColor(int color) {
        mFontColor = color;
    }

    /** The gap between lines, as a part of the font size. */
    public void setConfigLineSpacePer(float per) {
        if (mLineSpacePer != per) {
            mLineSpacePer = per;
            mConfigDirty = true;
        }
    }

    /** The line gap inside embedded blocks (kept; this engine lays out plain paragraphs). */
    public void setConfigLineSpaceInnerPer(float per) {
        mLineSpaceInnerPer = per;
    }

    /** The gap between paragraphs, as a part of the font size. */
    public void setConfigSectSpacePer(float per) {
        if (mSectSpacePer != per) {
            mSectSpacePer = per;
            mConfigDirty = true;
        }
    }

    public void setConfigSectSpaceInnerPer(float per) {
        mSectSpaceInnerPer = per;
    }

    public void setConfigScrollMode(int mode) {
        mScrollMode = mode;
    }

    /** 1 (fastest) to 100 (slowest). */
    public void setConfigScrollSpeed(int speed) {
        mScrollSpeed = Math.max(1, Math.min(100, speed));
    }

    /** A font by file path or family name; the system's default when neither loads. */
    public void setConfigFontFamily(String family) {
        if (!TextUtils.equals(mFontFamily, family)) {
            mFontFamily = family;
            mConfigDirty = true;
        }
    }

    public void setConfigFontEnFamily(String family) {
        mFontEnFamily = family;
    }

    public void setConfigDefFontSize(float size) {
        mDefFontSize = size;
    }

    public void setConfigFontSize(float size) {
        if (mFontSize != size) {
            mFontSize = size;
            mConfigDirty = true;
        }
    }

    public void setConfigInfobarFontSize(float size) {
        mInfobarFontSize = size;
    }

    public void setConfigActiveImageBorder(float border) {
        mActiveImageBorder = border;
    }

    public void setConfigMargin(float left, float top, float right, float bottom) {
        if (mMargin.left != left || mMargin.top != top || mMargin.right != right || mMargin.bottom != bottom) {
            mMargin.set(left, top, right, bottom);
            mConfigDirty = true;
        }
    }

    public void setConfigPadding(float left, float top, float right, float bottom) {
        if (mPadding.left != left || mPadding.top != top || mPadding.right != right || mPadding.bottom != bottom) {
            mPadding.set(left, top, right, bottom);
            mConfigDirty = true;
        }
    }

    /** The gap between the two columns of a two-page layout. */
    public void setConfigMiddleRidge(float width) {
        mMiddleRidge = width;
    }

    public void setConfigLowMemory(boolean low) {
        mLowMemory = low;
    }

    public void setConfigInfobarH(float height) {
        setConfigInfobarH(height, height);
    }

    /** The heights of the top and the bottom info bar. */
    public void setConfigInfobarH(float top, float bottom) {
        if (mInfobarTopH != top || mInfobarBottomH != bottom) {
            mInfobarTopH = top;
            mInfobarBottomH = bottom;
            mConfigDirty = true;
        }
    }

    /** Columns for vertical text; this engine lays text out horizontally either way. */
    public void setConfigIsVerticalLayout(boolean vertical) {
        mVerticalLayout = vertical;
    }

    /** The bottom bar shows the progress in the whole book (true) or in the chapter. */
    public void setEnableSerialFullProgress(boolean full) {
        mSerialFullProgress = full;
    }

    /** The background image covers the whole view, info bars included. */
    public void setForceFullscreenBgContainLayout(boolean force) {
        mFullscreenBg = force;
    }

    /** Where the idea count is shown in the bottom bar. */
    public void setInformationIdeaRectParam(RectF rect) {
        mIdeaRect = rect;
    }

    public void setInformationTimeParam(String time) {
        mInfoTime = time;
        redraw();
    }

    public void setInformationPowerParam(float power) {
        mInfoPower = power;
        redraw();
    }

    public void setIsMainTextUseSystemFont(boolean system) {
        if (mSystemFont != system) {
            mSystemFont = system;
            mConfigDirty = true;
        }
    }

    public void setFineBook(boolean fine) {
        mFineBook = fine;
    }

    /** 0 simplified Chinese, 1 traditional: the text is drawn converted. */
    public void setConfigLanguageMode(int mode) {
        mLanguageMode = mode;
    }

    public int getLanguageMode() {
        return mLanguageMode;
    }

    /** Lays the book out again with the configuration set since, keeping the reading position. */
    public void applyConfigChange() {
        mConfigDirty = true;
        relayout();
    }

    private void applyPaints() {
        float density = mView.getResources().getDisplayMetrics().density;
        float size = mFontSize > 0 ? mFontSize : (mDefFontSize > 0 ? mDefFontSize : 18 * density);
        Typeface face = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(mFontFamily)) {
            try {
                face = new File(mFontFamily).isFile() ? Typeface.createFromFile(mFontFamily) : Typeface.create(mFontFamily, Typeface.NORMAL);
            } catch (RuntimeException e) {
                face = Typeface.DEFAULT;
            }
        }
        mPaint.setTypeface(face);
        mPaint.setTextSize(size);
        mTitlePaint.setTypeface(Typeface.create(face, Typeface.BOLD));
        mTitlePaint.setTextSize(size * 1.3f);
        float info = mInfobarFontSize > 0 ? mInfobarFontSize : size * 0.6f;
        float bar = Math.min(infobarTop() > 0 ? infobarTop() : Float.MAX_VALUE, infobarBottom() > 0 ? infobarBottom() : Float.MAX_VALUE);
        mInfoPaint.setTextSize(bar == Float.MAX_VALUE ? info : Math.min(info, bar * 0.6f));
        float top = mPadding.top + mMargin.top + infobarTop();
        float bottom = mHeight - mPadding.bottom - mMargin.bottom - infobarBottom();
        float left = mPadding.left + mMargin.left;
        float right = mWidth - mPadding.right - mMargin.right;
        if (right - left < size * 2) {
            left = 0;
            right = mWidth;
        }
        if (bottom - top < size * 2) {
            top = 0;
            bottom = mHeight;
        }
        mPager.area.set(left, top, right, bottom);
        mPager.lineGap = Math.max(0, mLineSpacePer) * size;
        mPager.paraGap = Math.max(0, mSectSpacePer) * size;
        mPager.reset();
    }

    private float infobarTop() {
        if ((mEnableFlag & FLAG_SHOW_TOP_INFOBAR) == 0) {
            return 0;
        }
        return mInfobarTopH > 0 ? mInfobarTopH : 24 * mView.getResources().getDisplayMetrics().density;
    }

    private float infobarBottom() {
        if ((mEnableFlag & FLAG_SHOW_BOTTOM_INFOBAR) == 0) {
            return 0;
        }
        return mInfobarBottomH > 0 ? mInfobarBottomH : 24 * mView.getResources().getDisplayMetrics().density;
    }

    // ------------------------------------------------------------------ surface

    public void onSurfaceCreate() {
        redraw();
    }

    public void onSurfaceChange(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        mDrawable.setBounds(0, 0, width, height);
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            mConfigDirty = true;
            relayout();
        }
        if (!mLoadAsked) {
            mLoadAsked = true;
            send(MSG_LOAD_BOOK, 0, 0, null);
        }
    }

    public void onSurfaceDrawFrame() {
        redraw();
    }

    // ------------------------------------------------------------------ open and close

    /** Opens the book at the position (core's form; the start when null). Reports MSG_BOOK_OPENED. */
    public boolean openBook(String path, String position) {
        mCancelOpen = false;
        // back on the view after a close
        mView.getOverlay().add(mDrawable);
        ZLError error = new ZLError();
        BookSource book = BookSource.open(path, error);
        if (mCancelOpen) {
            return false;
        }
        mPages.clear();
        mHighlights.clear();
        mSelecting = false;
        if (book == null) {
            mBook = null;
            mOpened = false;
            mOpenError = error;
            mLastError = error;
        } else {
            mBook = book;
            mBookPath = path;
            mOpened = true;
            mOpenError = null;
            mConfigDirty = true;
            int[] p = parsePosition(position);
            mFeeChap = -1;
            if (book.serialized) {
                mChap = p == null ? 0 : p[0];
                mSerialOpen = p == null ? new int[]{0, 0} : p;
            } else {
                int chap = p == null ? 0 : Math.min(p[0], book.chapters.size() - 1);
                showOffset(chap, p == null || p[0] >= book.chapters.size() ? 0 : p[1], false);
            }
        }
        send(MSG_BOOK_OPENED, mOpened ? 1 : 0, 0, null);
        if (mOpened) {
            send(MSG_LAYOUT_FINISHED, 0, 0, null);
        }
        redraw();
        return mOpened;
    }

    public boolean isBookOpened() {
        return mOpened;
    }

    public String getBookPath() {
        return mBookPath;
    }

    public ZLError getOpenError() {
        return mOpenError;
    }

    public ZLError getLastError() {
        return mLastError;
    }

    public void cancelOpen() {
        mCancelOpen = true;
    }

    public void close() {
        onStopAutoScroll();
        mOpened = false;
        mBook = null;
        mPages.clear();
        mHighlights.clear();
        mSelecting = false;
        mView.getOverlay().remove(mDrawable);
    }

    /** The properties of a book file, read without opening it for reading; null when it does not read. */
    public static Book_Property getFileBookProperty(String path) {
        BookSource book = BookSource.open(path, new ZLError());
        return book == null ? null : property(book);
    }

    private static Book_Property property(BookSource book) {
        Book_Property p = new Book_Property();
        p.mBookName = book.name;
        p.mAuthor = book.author;
        p.mFilePath = book.path;
        p.mChapterCount = book.serialized ? book.catalogChapters : book.chapters.size();
        p.mIsTrial = book.trial;
        return p;
    }

    public Book_Property getBookProperty() {
        Book_Property p = mBook == null ? null : property(mBook);
        if (p != null) {
            p.mBookId = mBookId;
        }
        return p;
    }

    // ------------------------------------------------------------------ chapters from outside

    /**
     * Adds a downloaded chapter file (UTF-8 text; its first line is the title) as the next chapter,
     * or in place of the chapter the engine waits for.
     */
    public boolean appendChap(String chapPath, int type, ZLError error) {
        ZLError e = error == null ? new ZLError() : error;
        if (mBook == null || chapPath == null || !new File(chapPath).isFile()) {
            e.code = ZLError.CHAPTER_MISSING;
            e.msg = "no chapter " + chapPath;
            mLastError = new ZLError(e.code, e.msg);
            return false;
        }
        try (InputStream in = new FileInputStream(chapPath)) {
            String text = BookSource.paragraphs(BookSource.readAll(in));
            if (text.isEmpty()) {
                e.code = ZLError.EMPTY_BOOK;
                e.msg = "empty chapter " + chapPath;
                mLastError = new ZLError(e.code, e.msg);
                return false;
            }
            int nl = text.indexOf('\n');
            mBook.chapters.add(new BookSource.Chapter(nl > 0 ? text.substring(0, nl) : text, text));
            return true;
        } catch (Exception ex) {
            e.code = ZLError.BAD_FORMAT;
            e.msg = String.valueOf(ex);
            mLastError = new ZLError(e.code, e.msg);
            return false;
        }
    }

    /** The chapter the engine asked for (MSG_NEED_CHAPTER) came, or did not. */
    public void notifyDownLoadChapFinish(boolean success) {
        if (success && mBook != null && mBook.serialized) {
            loadSerialChapters();
            return;
        }
        int chap = mWaitingChapter;
        mWaitingChapter = -1;
        if (success && chap >= 0 && mBook != null && chap < mBook.chapters.size()) {
            showOffset(chap, 0, true);
        } else {
            redraw();
        }
    }

    public boolean isMissingChap(int chapIndex) {
        return mBook != null && chapIndex >= mBook.chapters.size() && chapIndex < Math.max(mNetMaxChapter, catalogCount());
    }

    /** How many chapters the server has beyond the open book's; they are asked for as they are reached. */
    public void setNetMaxChapterIndex(int count) {
        mNetMaxChapter = (mBook == null ? 0 : mBook.chapters.size()) + count;
    }

    // ------------------------------------------------------------------ catalogue

    public void clearCatalogList() {
        mCatalog = null;
        mCatalogBuilding = null;
        mCatalogFiles.clear();
    }

    public void addCatalogStart(String bookName, String author) {
        mCatalogBuilding = new ArrayList<>();
        mCatalogBookName = bookName;
        mCatalogAuthor = author;
    }

    public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
        if (mCatalogBuilding == null) {
            addCatalogStart(null, null);
        }
        mCatalogBuilding.add(new EBK3ChapterItem(chapIndex, name, wordCount, editVersion, deleted));
    }

    /** A serialized-epub chapter's level and files (with their word counts and sizes). */
    public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
        if (mCatalogBuilding == null) {
            return;
        }
        for (int i = 0; i < mCatalogBuilding.size(); i++) {
            ChapterItem item = mCatalogBuilding.get(i);
            if (item instanceof EBK3ChapterItem && ((EBK3ChapterItem) item).getChapIndex() == chapIndex) {
                EBK3ChapterItem e = (EBK3ChapterItem) item;
                SerialEpubChapterItem s = new SerialEpubChapterItem(chapIndex, e.mName, level, e.mWordCount,
                        e.getEditVersion(), e.isDeleted());
                s.mChapFiles = files == null ? "" : TextUtils.join(";", files);
                mCatalogBuilding.set(i, s);
            }
        }
        if (files != null && files.length > 0) {
            mCatalogFiles.put(chapIndex, files[0]);
        }
    }

    public void addCatalogOver() {
        mCatalog = mCatalogBuilding;
        mCatalogBuilding = null;
        if (mBook != null && mBook.serialized) {
            loadSerialChapters();
        }
        redraw();
    }

    /**
     * Lays out a serialized epub's chapters in order up to the one wanted (the later of the one waited
     * for and the open's), each from its file with its key; stops at the first whose file
     * (MSG_NEED_CHAPTER) or key (MSG_NEED_DRM_TOKEN) is missing and asks the reader for it.
     */
    private void loadSerialChapters() {
        int want = Math.max(mWaitingChapter, mSerialOpen != null ? mSerialOpen[0] : -1);
        while (mBook.chapters.size() <= want && mBook.chapters.size() < catalogCount()) {
            int i = mBook.chapters.size();
            String file = mCatalogFiles.get(i);
            mWaitingChapter = i;
            if (file == null || !new File(file).isFile()) {
                send(MSG_NEED_CHAPTER, mBookId, i, null);
                return;
            }
            if (mTokenLoader == null || mTokenLoader.loadToken(mBookId, i + 1) == null) {
                send(MSG_NEED_DRM_TOKEN, mBookId, i, null);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                String text = BookSource.paragraphs(BookSource.htmlToText(BookSource.readAll(in)));
                mBook.chapters.add(new BookSource.Chapter(chapterTitle(i), text));
            } catch (IOException e) {
                mLastError = new ZLError(ZLError.BAD_FORMAT, String.valueOf(e));
                return;
            }
        }
        mWaitingChapter = -1;
        if (want >= 0 && want < mBook.chapters.size()) {
            int offset = mSerialOpen != null && mSerialOpen[0] == want ? mSerialOpen[1] : 0;
            mSerialOpen = null;
            showOffset(want, offset, true);
            send(MSG_LAYOUT_FINISHED, 0, 0, null);
        }
        redraw();
    }

    /** Whether the book is complete (no more chapters will come). */
    public void setCatalogStatus(boolean over) {
        mCatalogOver = over;
    }

    public void setCatalogUpdated() {
        redraw();
    }

    private int catalogCount() {
        return mCatalog != null ? mCatalog.size() : 0;
    }

    public int getCatalogCount() {
        if (mBook == null) {
            return catalogCount();
        }
        return Math.max(mBook.chapters.size(), catalogCount());
    }

    public ChapterItem getCatalogItemByIndex(int index) {
        if (mCatalog != null) {
            for (ChapterItem item : mCatalog) {
                if (item.getId() == index) {
                    return item;
                }
            }
        }
        if (mBook == null || index < 0 || index >= mBook.chapters.size()) {
            return null;
        }
        BookSource.Chapter c = mBook.chapters.get(index);
        return new ChapterItem(index, chapterTitle(index), c.level, createPosition(index, 0, false));
    }

    /** The table of contents, one item per chapter. */
    public ArrayList<ChapterItem> getCatalogList() {
        ArrayList<ChapterItem> list = new ArrayList<>();
        for (int i = 0; i < getCatalogCount(); i++) {
            ChapterItem item = getCatalogItemByIndex(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public Object getCatalogItemCur() {
        return mOpened ? getCatalogItemByIndex(mChap) : null;
    }

    private String chapterTitle(int chap) {
        if (mCatalog != null) {
            for (ChapterItem item : mCatalog) {
                if (item.getId() == chap && !TextUtils.isEmpty(item.mName)) {
                    return item.mName;
                }
            }
        }
        if (mBook == null || chap < 0 || chap >= mBook.chapters.size()) {
            return "";
        }
        String t = mBook.chapters.get(chap).title;
        return TextUtils.isEmpty(t) ? (chap == 0 ? mBook.name : "") : t;
    }

    public int getChapIndexCur() {
        return mChap;
    }

    public String getChapterNameCur() {
        return mOpened ? chapterTitle(mChap) : "";
    }

    public String getChapterNameByPosition(String position) {
        int[] p = parsePosition(position);
        return p == null ? "" : chapterTitle(p[0]);
    }

    // ------------------------------------------------------------------ layout and position

    private String chapterText(int chap) {
        return mBook == null || chap < 0 || chap >= mBook.chapters.size() ? "" : mBook.chapters.get(chap).text;
    }

    private List<Pager.Page> pages(int chap) {
        if (mConfigDirty) {
            // laid out again with the new configuration: the page shown stays the one with its first character
            List<Pager.Page> old = mPages.get(mChap);
            int anchor = old == null || old.isEmpty() ? -1 : old.get(Math.max(0, Math.min(mPageIndex, old.size() - 1))).start;
            mPages.clear();
            applyPaints();
            mConfigDirty = false;
            if (anchor >= 0 && mBook != null && mChap < mBook.chapters.size()) {
                for (Pager.Page p : pages(mChap)) {
                    if (anchor >= p.start) {
                        mPageIndex = p.index;
                    }
                }
            }
        }
        if (chap >= mBook.chapters.size()) {
            // a chapter not laid out yet (its file or key is on its way): one empty page
            return mPager.layout(chap, "", null);
        }
        List<Pager.Page> pages = mPages.get(chap);
        if (pages == null) {
            BookSource.Chapter c = mBook.chapters.get(chap);
            mBook.measure(c);
            pages = mPager.layout(chap, c.text, c.title, c.images);
            mPages.put(chap, pages);
        }
        return pages;
    }

    private boolean ready() {
        return mOpened && mBook != null && mWidth > 0 && mHeight > 0;
    }

    private Pager.Page page() {
        if (!ready()) {
            return null;
        }
        List<Pager.Page> pages = pages(mChap);
        return pages.get(Math.max(0, Math.min(mPageIndex, pages.size() - 1)));
    }

    private int pendingOffset = -1;

    /** Shows the page of the chapter that holds the offset. */
    private void showOffset(int chap, int offset, boolean notify) {
        mChap = chap;
        mPatchPage = null;
        mFeeChap = -1;
        mScrollY = 0;
        if (!ready()) {
            pendingOffset = offset;
            mPageIndex = 0;
            return;
        }
        pendingOffset = -1;
        List<Pager.Page> pages = pages(chap);
        mPageIndex = 0;
        for (Pager.Page p : pages) {
            if (offset >= p.start) {
                mPageIndex = p.index;
            }
        }
        pageChanged(notify);
    }

    private void relayout() {
        if (mBook == null || mWidth <= 0 || mHeight <= 0) {
            return;
        }
        if (isHtmlFeePageCur()) {
            // the fee page stays, laid out again
            mConfigDirty = true;
            pages(mChap);
            mPatchPage = mPager.layout(-1, mPatchText, null).get(0);
            send(MSG_LAYOUT_FINISHED, 0, 0, null);
            redraw();
            return;
        }
        int offset = pendingOffset >= 0 ? pendingOffset : (mPages.containsKey(mChap) ? pageStart() : 0);
        mPatchPage = null;
        mConfigDirty = true;
        showOffset(mChap, offset, false);
        send(MSG_LAYOUT_FINISHED, 0, 0, null);
        redraw();
    }

    private int pageStart() {
        List<Pager.Page> pages = mPages.get(mChap);
        return pages.get(Math.max(0, Math.min(mPageIndex, pages.size() - 1))).start;
    }

    private void pageChanged(boolean notify) {
        redraw();
        if (notify && ready()) {
            Pager.Page p = page();
            send(MSG_PAGE_CHANGED, p.index == pages(mChap).size() - 1 ? 1 : 0, 0, null);
        }
    }

    public String getPosition() {
        Pager.Page p = page();
        if (p == null) {
            return mOpened ? createPosition(mChap, Math.max(0, pendingOffset), false) : "";
        }
        return createPosition(mChap, p.start, false);
    }

    public String getPageMinPosition() {
        return getPosition();
    }

    public String getPageMaxPosition() {
        Pager.Page p = page();
        return p == null ? getPosition() : createPosition(mChap, Math.max(p.start, p.end - 1), false);
    }

    public int getPageMinChapterIndex() {
        return mChap;
    }

    public int getPageMaxChapterIndex() {
        return mChap;
    }

    public float getPageMinPercentInChapter() {
        Pager.Page p = page();
        int len = chapterText(mChap).length();
        return p == null || len == 0 ? 0 : (float) p.start / len;
    }

    public float getPageMaxPercentInChapter() {
        Pager.Page p = page();
        int len = chapterText(mChap).length();
        return p == null || len == 0 ? 0 : (float) p.end / len;
    }

    /** How far into the book the current page's end is, 0..1 (by characters; a serialized book's by its catalogue's chapters). */
    public float getPositionPercent() {
        Pager.Page p = page();
        if (p == null || mBook == null) {
            return 0;
        }
        if (mBook.serialized) {
            return (mChap + (float) p.end / Math.max(1, chapterText(mChap).length())) / Math.max(1, catalogCount());
        }
        long total = 0;
        long before = 0;
        for (int i = 0; i < mBook.chapters.size(); i++) {
            int len = mBook.chapters.get(i).text.length();
            if (i < mChap) {
                before += len;
            }
            total += len;
        }
        return total == 0 ? 0 : (float) (before + p.end) / total;
    }

    public boolean isPositionInCurPage(String position) {
        Pager.Page p = page();
        int[] pos = parsePosition(position);
        if (p == null || pos == null || pos[0] != mChap) {
            return false;
        }
        return pos[1] >= p.start && (pos[1] < p.end || (p.end == chapterText(mChap).length() && pos[1] == p.end));
    }

    public boolean isTempChapterPosition(String position) {
        return isTempPosition(position);
    }

    public int getCurPageIndexInChapter() {
        return mPageIndex;
    }

    public int getPageCountInChapter() {
        return ready() ? pages(mChap).size() : 0;
    }

    /** The current page's text (the fee page's when it shows), its paragraphs on lines of their own. */
    public String getPageContent() {
        if (isHtmlFeePageCur()) {
            return mPatchText;
        }
        Pager.Page p = page();
        if (p == null) {
            return "";
        }
        return convert(chapterText(mChap).substring(p.start, p.end));
    }

    private String convert(String s) {
        return mLanguageMode == 1 ? convertStrFanJian(s, 1) : s;
    }

    /** One page on the screen (this engine does not split the screen in two columns). */
    public boolean isTwoPage() {
        return false;
    }

    public boolean isHtmlFeePageCur() {
        return mFeeChap >= 0 && mFeeChap == mChap && mPatchPage != null;
    }

    /** The target of the fee page's link on the line at y, or null. */
    private String feeLinkAt(float y) {
        for (Pager.Line line : mPatchPage.lines) {
            if (y <= line.baseline + mPager.descent(false) && y >= line.baseline - mPaint.getTextSize() * 1.5f) {
                String text = mPatchText.substring(line.start, line.end).trim();
                for (Map.Entry<String, String> link : mFeeLinks.entrySet()) {
                    if (!text.isEmpty() && (text.contains(link.getKey()) || link.getKey().contains(text))) {
                        return link.getValue();
                    }
                }
            }
        }
        return null;
    }

    /** Shows the reader's fee page for the chapter (not on the device) in its place; false when it gives none. */
    private boolean showFeePage(int chap) {
        JNIHtmlItem item = mEventCallback == null ? null : mEventCallback.onLoadFeeHtml(chap);
        String text = htmlText(item);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        mFeeLinks.clear();
        Matcher m = Pattern.compile("(?is)<a\\b[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(new String(item.htmlData, StandardCharsets.UTF_8));
        while (m.find()) {
            String label = BookSource.htmlToText(m.group(2)).trim();
            if (!label.isEmpty()) {
                mFeeLinks.put(label, m.group(1));
            }
        }
        mChap = chap;
        mFeeChap = chap;
        mPatchText = text;
        mPatchPage = mPager.layout(-1, text, null).get(0);
        redraw();
        send(MSG_PAGE_CHANGED, 0, 0, null);
        return true;
    }

    public boolean isPatchPageCur() {
        return mPatchPage != null;
    }

    /** Asks the reader for a page to show before the page turned to; true when it gave one. */
    private boolean showPatchBefore(int chap, int pageIndex, boolean lastInChapter) {
        return mEventCallback != null
                && showPatch(mEventCallback.onLoadPagePatchHtml(chap, pageIndex, lastInChapter, true), AD_INSERT_LINK);
    }

    /** Shows the next of the chapter's end pages, which the reader gives as its last page is left; false when none is left. */
    private boolean showChapterEnd(boolean fromPatch) {
        if (!fromPatch) {
            List<JNIChapterPatchItem> items = mEventCallback == null ? null : mEventCallback.onLoadChapterPatchItems(mChap);
            mChapterEnd = items == null ? new ArrayList<JNIChapterPatchItem>() : new ArrayList<>(items);
        }
        return !mChapterEnd.isEmpty() && showPatch(mChapterEnd.remove(0), AD_CHAPTER_END_LINK);
    }

    private boolean showPatch(JNIHtmlItem item, String link) {
        String text = htmlText(item);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        mPatchText = text;
        mPatchLink = link;
        mPatchPage = mPager.layout(-1, text, null).get(0);
        redraw();
        send(MSG_PAGE_CHANGED, 0, 0, null);
        return true;
    }

    private static String htmlText(JNIHtmlItem item) {
        if (item == null) {
            return "";
        }
        try {
            String html = "";
            if (item.htmlData != null) {
                html = new String(item.htmlData, "UTF-8");
            } else if (!TextUtils.isEmpty(item.htmlPath) && new File(item.htmlPath).isFile()) {
                try (InputStream in = new FileInputStream(item.htmlPath)) {
                    html = BookSource.readAll(in);
                }
            }
            // what the page hides (style="display:none") isn't shown
            return BookSource.htmlToText(html.replaceAll("(?is)<(\\w+)[^>]*display:\\s*none[^>]*>.*?</\\1>", ""));
        } catch (Exception e) {
            return "";
        }
    }

    /** The chapter's end pages are asked for each time its last page is left, so none is kept to reload. */
    public void reloadChapterPatchItem(boolean refresh) {
        if (refresh) {
            redraw();
        }
    }

    /** Lays the fee pages of the chapters (all when null) out again; false when none was replaced. */
    public boolean reloadFeeHtml(int[] chapIndexes) {
        if (mEventCallback == null || mBook == null) {
            return false;
        }
        boolean replaced = false;
        int count = getCatalogCount();
        for (int i = 0; i < count; i++) {
            if (chapIndexes != null && indexOf(chapIndexes, i) < 0) {
                continue;
            }
            if (isMissingChap(i)) {
                if (i == mFeeChap && mFeeChap == mChap) {
                    replaced |= showFeePage(i);
                } else {
                    replaced |= mEventCallback.onLoadFeeHtml(i) != null;
                }
            }
        }
        return replaced;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text of an HTML page (a fee page's preview) that fits above maxHeight when laid out in the
     * page's width with the page's font: its paragraphs, one per line.
     */
    public String extractHtmlContentAbove(JNIHtmlItem item, float maxHeight) {
        String text = htmlText(item);
        if (mWidth <= 0 || text.isEmpty()) {
            return text;
        }
        if (mConfigDirty && mBook != null && mChap < mBook.chapters.size()) {
            pages(mChap);
        } else if (mConfigDirty) {
            mPages.clear();
            applyPaints();
            mConfigDirty = false;
        }
        List<Pager.Page> pages = mPager.layout(-1, text, null);
        Pager.Page first = pages.get(0);
        int end = 0;
        for (Pager.Line line : first.lines) {
            if (line.baseline + mPager.descent(false) - mPager.area.top > maxHeight) {
                break;
            }
            end = line.end;
        }
        return text.substring(0, end);
    }

    @Override
    public InputStream createResStream(String path) throws java.io.IOException {
        InputStream in = mBook == null ? null : mBook.resource(path);
        return in != null ? in : super.createResStream(path);
    }

    public boolean isCurtPageSupportWriteIdea() {
        return page() != null && mPatchPage == null;
    }

    /** The fonts that the book asks for and the engine lacks; the engine draws with its one font. */
    public String[] getUnSupportFonts() {
        return null;
    }

    // ------------------------------------------------------------------ navigation

    public boolean onGotoChap(int chapIndex) {
        if (mBook == null || chapIndex < 0) {
            return false;
        }
        if (chapIndex >= mBook.chapters.size()) {
            if (isMissingChap(chapIndex)) {
                mWaitingChapter = chapIndex;
                send(MSG_NEED_CHAPTER, mBookId, chapIndex, null);
            }
            return false;
        }
        mSelecting = false;
        showOffset(chapIndex, 0, true);
        return true;
    }

    public boolean onGotoPosition(String position) {
        int[] p = parsePosition(position);
        if (mBook == null || p == null || p[0] >= mBook.chapters.size()) {
            return false;
        }
        mSelecting = false;
        showOffset(p[0], p[1], true);
        return true;
    }

    /** Goes to the point of the book (0..1, by characters). */
    public boolean onGotoPercent(float percent) {
        if (mBook == null) {
            return false;
        }
        long total = 0;
        for (BookSource.Chapter c : mBook.chapters) {
            total += c.text.length();
        }
        long target = (long) (Math.max(0, Math.min(1, percent)) * total);
        for (int i = 0; i < mBook.chapters.size(); i++) {
            int len = mBook.chapters.get(i).text.length();
            if (target < len || i == mBook.chapters.size() - 1) {
                showOffset(i, (int) Math.min(target, len), true);
                return true;
            }
            target -= len;
        }
        return false;
    }

    public boolean onNextPage(int x, int y) {
        if (!ready()) {
            return false;
        }
        if (isHtmlFeePageCur()) {
            // the fee page ends the book until its chapter comes
            return false;
        }
        startTurn(true);
        mSelecting = false;
        List<Pager.Page> pages = pages(mChap);
        boolean fromPatch = mPatchPage != null;
        if (mPageIndex < pages.size() - 1) {
            if (!fromPatch && showPatchBefore(mChap, mPageIndex + 1, mPageIndex + 1 == pages.size() - 1)) {
                return true;
            }
            mPatchPage = null;
            mPageIndex++;
            mScrollY = 0;
            pageChanged(true);
            return true;
        }
        if (showChapterEnd(fromPatch)) {
            return true;
        }
        if (mChap < mBook.chapters.size() - 1) {
            if (!fromPatch && showPatchBefore(mChap + 1, 0, pages(mChap + 1).size() == 1)) {
                return true;
            }
            showOffset(mChap + 1, 0, true);
            return true;
        }
        if (isMissingChap(mChap + 1)) {
            mWaitingChapter = mChap + 1;
            showFeePage(mChap + 1);
            send(MSG_NEED_CHAPTER, mBookId, mWaitingChapter, null);
            return false;
        }
        send(mIsAutoScrolling ? MSG_LAST_PAGE_FOOTER : MSG_LAST_PAGE, 0, 0, null);
        return false;
    }

    public boolean onPrevPage(int x, int y) {
        if (!ready()) {
            return false;
        }
        startTurn(false);
        mSelecting = false;
        if (isHtmlFeePageCur()) {
            mFeeChap = -1;
            showOffset(mChap - 1, chapterText(mChap - 1).length(), true);
            return true;
        }
        if (mPatchPage != null) {
            mPatchPage = null;
            pageChanged(true);
            return true;
        }
        if (mPageIndex > 0) {
            mPageIndex--;
            mScrollY = 0;
            pageChanged(true);
            return true;
        }
        if (mChap > 0) {
            mChap--;
            mPageIndex = pages(mChap).size() - 1;
            mScrollY = 0;
            pageChanged(true);
            return true;
        }
        send(MSG_FIRST_PAGE, 0, 0, null);
        return false;
    }

    private void startTurn(boolean forward) {
        mTurnFrom = mIsAutoScrolling || mPatchPage != null ? null : page();
        mTurnForward = forward;
        mTurnStart = android.os.SystemClock.uptimeMillis();
    }

    /**
     * Draws the turn from the old page to the current one with the page-turn effect: the old page
     * slides off (EFFECT_PAGE) or folds away over the new one (EFFECT_FULL). False when no turn runs.
     */
    private boolean drawTurn(Canvas canvas, Rect bounds, Pager.Page to) {
        Pager.Page from = mTurnFrom;
        float t = (android.os.SystemClock.uptimeMillis() - mTurnStart) / (float) TURN_MILLIS;
        if (from == null || from == to || t >= 1 || !canvas.isHardwareAccelerated()
                || (mEffectMode != EFFECT_PAGE && mEffectMode != EFFECT_FULL)) {
            mTurnFrom = null;
            return false;
        }
        // forward: the old page leaves over the new; backward: the new page comes in over the old
        Pager.Page under = mTurnForward ? to : from;
        Pager.Page over = mTurnForward ? from : to;
        float shown = mTurnForward ? 1 - t : t;
        drawBackground(canvas, bounds);
        drawText(canvas, under);
        canvas.save();
        if (mEffectMode == EFFECT_PAGE) {
            canvas.translate(-mWidth * (1 - shown), 0);
        } else {
            canvas.clipRect(0, 0, mWidth * shown, mHeight);
        }
        drawBackground(canvas, bounds);
        drawText(canvas, over);
        canvas.restore();
        mFill.setColor(0x40000000);
        canvas.drawRect(mWidth * shown, 0, mWidth * shown + Math.max(4, mWidth / 60f), mHeight, mFill);
        mView.postInvalidateOnAnimation();
        return true;
    }

    public boolean onNextChap() {
        return onGotoChap(mChap + 1);
    }

    public boolean onPrevChap() {
        return mChap > 0 && onGotoChap(mChap - 1);
    }

    @Override
    public void onRefreshPage(boolean relayout) {
        if (relayout) {
            relayout();
        } else {
            redraw();
        }
    }

    public void onRefreshInfobar() {
        redraw();
    }

    // ------------------------------------------------------------------ input

    public boolean onKey(int keyCode, int action) {
        boolean forward;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!ready()) {
                    return false;
                }
                forward = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_SPACE:
                forward = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                forward = false;
                break;
            case KeyEvent.KEYCODE_MENU:
                if (action == KeyEvent.ACTION_UP && ready()) {
                    send(MSG_MENU, 1, 0, null);
                }
                return ready();
            default:
                return false;
        }
        if (!ready()) {
            return false;
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if (mIsAutoScrolling) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    send(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? MSG_AUTO_SCROLL_FASTER : MSG_AUTO_SCROLL_SLOWER, 0, 0, null);
                }
                return true;
            }
            if (forward) {
                onNextPage(0, 0);
            } else {
                onPrevPage(0, 0);
            }
        }
        return true;
    }

    public boolean onSingleTap(int x, int y) {
        if (!ready()) {
            return false;
        }
        if (mSelecting) {
            exitHighlight();
            return true;
        }
        boolean middle = x > mWidth / 3 && x < mWidth * 2 / 3;
        if (mIsAutoScrolling) {
            if (middle) {
                send(MSG_AUTO_SCROLL_WINDOW, 0, 0, null);
            } else {
                onStopAutoScroll();
                send(MSG_AUTO_SCROLL_QUIT, 0, 0, null);
            }
            return true;
        }
        if (mListening && middle && y > mHeight / 4 && y < mHeight * 3 / 4) {
            send(MSG_TTS_WINDOW, 0, 0, null);
            return true;
        }

        Rect mark = new Rect();
        int paragraph = mDrawCallback == null ? -1 : mDrawCallback.ideaMarkAt(x, y, mark);
        if (paragraph >= 0) {
            send(MSG_TOUCH_RECT, mark.left, mark.top, new JNIMessageInts(mark.right, mark.bottom));
            send(MSG_IDEA_MARK_CLICK, paragraph, -3, new JNIMessageInts(mChap, 0));
            return true;
        }
        if (mIdeaRect != null && mIdeaRect.contains(x, y) && infobarBottom() > 0 && mEventCallback != null) {
            Pager.Page p = page();
            int len = Math.max(1, chapterText(p.chap).length());
            String count = mEventCallback.onLoadInformationIdeaCountEvent(p.chap, (float) p.start / len, p.chap, (float) p.end / len);
            if (!TextUtils.isEmpty(count) && !"0".equals(count)) {
                send(MSG_PAGE_IDEA_CLICK, 0, 0, null);
                return true;
            }
        }
        HighlightItem hl = highlightAt(x, y);
        if (hl != null) {
            List<RectF> rs = mPager.rects(chapterText(mChap), page(), hl.start, hl.end);
            RectF r = new RectF(rs.get(0));
            for (RectF o : rs) {
                r.union(o);
            }
            send(MSG_TOUCH_RECT, (int) r.left, (int) r.top, new JNIMessageInts((int) r.right, (int) r.bottom));
            send(MSG_HIGHLIGHT_CLICK, (int) hl.id, hl.type, null);
            return true;
        }
        if (openGalleryAt(x, y)) {
            return true;
        }
        if (isHtmlFeePageCur() && feeLinkAt(y) != null) {
            send(MSG_LINK, 0, 0, new JNIMessageStrs(feeLinkAt(y), null));
        } else if (middle && y > mHeight / 4 && y < mHeight * 3 / 4 && mPatchPage != null && !isHtmlFeePageCur()) {
            // an inserted or chapter-end page is an ad: its middle is the ad's link
            send(MSG_LINK, 0, 0, new JNIMessageStrs(mPatchLink, null));
        } else if (middle && y > mHeight / 4 && y < mHeight * 3 / 4) {
            send(MSG_MENU, 0, 0, null);
        } else if (x < mWidth / 3 && (mEnableFlag & FLAG_FULLSCREEN_NEXT_PAGE) == 0) {
            onPrevPage(x, y);
        } else {
            onNextPage(x, y);
        }
        return true;
    }

    /** Selects the sentence at the point and shows the selection's menu. */
    public boolean onLongPress(int x, int y) {
        Pager.Page p = page();
        if (p == null || mIsAutoScrolling || mPatchPage != null) {
            return false;
        }
        String text = chapterText(mChap);
        int off = mPager.offsetAt(text, p, x, y);
        if (off < 0) {
            return false;
        }
        int s = off;
        int e = off + 1;
        String stops = "。！？；…\n!?;";
        while (s > p.start && stops.indexOf(text.charAt(s - 1)) < 0) {
            s--;
        }
        while (e < p.end && stops.indexOf(text.charAt(e - 1)) < 0) {
            e++;
        }
        mSelecting = true;
        mSelChap = mChap;
        mSelStart = s;
        mSelEnd = e;
        selectionChanged(true);
        return true;
    }

    private void selectionChanged(boolean done) {
        redraw();
        if (mDrawCallback == null) {
            return;
        }
        List<RectF> rs = mPager.rects(chapterText(mChap), page(), mSelStart, mSelEnd);
        if (!rs.isEmpty()) {
            mDrawCallback.onSelectionChanged(this, rs.get(0), rs.get(rs.size() - 1), done);
        }
    }

    public boolean onScroll(int x1, int y1, int x2, int y2, float dx, float dy) {
        if (!ready() || mSelecting || mIsAutoScrolling || mEffectMode != EFFECT_SCROLL) {
            return false;
        }
        // vertical scroll: the page moves up with the finger and the next page follows it
        mScrollY += dy;
        float h = mPager.area.height();
        if (mScrollY >= h) {
            mScrollY = 0;
            onNextPage(0, 0);
        } else if (mScrollY < 0) {
            if (mPageIndex > 0 || mChap > 0) {
                onPrevPage(0, 0);
                mScrollY = Math.max(0, h + mScrollY);
            } else {
                mScrollY = 0;
            }
        }
        redraw();
        return true;
    }

    public boolean onFliping(int x1, int y1, int x2, int y2, float vx, float vy) {
        if (!ready() || mSelecting || mIsAutoScrolling) {
            return false;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (mEffectMode == EFFECT_SCROLL) {
            return Math.abs(dy) >= sMinMoveDistance;
        }
        if (Math.abs(dx) < sMinMoveDistance || Math.abs(dx) < Math.abs(dy)) {
            return false;
        }
        if (dx < 0) {
            onNextPage(x2, y2);
        } else {
            onPrevPage(x2, y2);
        }
        return true;
    }

    /** Before the gesture detector: drags of the selection's ends. */
    public boolean onTouchEventBeforeGST(int x, int y, int offsetX, int offsetY, int action) {
        if (!mSelecting || page() == null) {
            return false;
        }
        String text = chapterText(mChap);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                List<RectF> rs = mPager.rects(text, page(), mSelStart, mSelEnd);
                if (rs.isEmpty()) {
                    return false;
                }
                float slop = mPaint.getTextSize();
                RectF a = rs.get(0);
                RectF b = rs.get(rs.size() - 1);
                mDragHandle = near(a.left, a.centerY(), x, y, slop) ? 1 : (near(b.right, b.centerY(), x, y, slop) ? 2 : 0);
                return mDragHandle != 0;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDragHandle == 0) {
                    return false;
                }
                int off = mPager.offsetAt(text, page(), x, y);
                if (off >= 0) {
                    if (mDragHandle == 1) {
                        mSelStart = Math.min(off, mSelEnd - 1);
                    } else {
                        mSelEnd = Math.max(off + 1, mSelStart + 1);
                    }
                    selectionChanged(false);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragHandle == 0) {
                    return false;
                }
                mDragHandle = 0;
                selectionChanged(true);
                return true;
            default:
                return mDragHandle != 0;
        }
    }

    private static boolean near(float hx, float hy, int x, int y, float slop) {
        return Math.abs(hx - x) <= slop && Math.abs(hy - y) <= slop * 1.5f;
    }

    /** After the gesture detector, for events that neither it nor the engine took. */
    public boolean onTouchEventAfterGST(int x, int y, int offsetX, int offsetY, int action) {
        return false;
    }

    /** A two-finger press: the engine zooms no text, so it is left to the reader's image zoom. */
    public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
        return false;
    }

    // ------------------------------------------------------------------ auto scroll

    public void onTryStartAutoScroll() {
        if (!ready() || mIsAutoScrolling) {
            return;
        }
        mSelecting = false;
        mIsAutoScrolling = true;
        mScrollSuspended = false;
        mScrollY = 0;
        send(MSG_SCREEN_ON, 0, 0, null);
        mLastTick = android.os.SystemClock.uptimeMillis();
        mUiHandler.removeCallbacks(mTicker);
        mUiHandler.postDelayed(mTicker, 50);
    }

    public void onStopAutoScroll() {
        mUiHandler.removeCallbacks(mTicker);
        boolean was = mIsAutoScrolling;
        mIsAutoScrolling = false;
        mScrollSuspended = false;
        mScrollY = 0;
        if (was) {
            redraw();
        }
    }

    public void onSuspendAutoScroll() {
        if (mIsAutoScrolling) {
            mScrollSuspended = true;
            mUiHandler.removeCallbacks(mTicker);
        }
    }

    public void onResumeAutoScroll() {
        if (mIsAutoScrolling && mScrollSuspended) {
            mScrollSuspended = false;
            mLastTick = android.os.SystemClock.uptimeMillis();
            mUiHandler.removeCallbacks(mTicker);
            mUiHandler.postDelayed(mTicker, 50);
        }
    }

    /** A page takes (1 + speed * 0.4) seconds to go by. */
    private long pageMillis() {
        return 1000L + mScrollSpeed * 400L;
    }

    private void tick() {
        if (!mIsAutoScrolling || mScrollSuspended || !ready()) {
            return;
        }
        long now = android.os.SystemClock.uptimeMillis();
        float h = mHeight;
        mScrollY += h * (now - mLastTick) / pageMillis();
        mLastTick = now;
        if (mScrollY >= h) {
            mScrollY = 0;
            if (!onNextPage(0, 0)) {
                onStopAutoScroll();
                send(MSG_AUTO_SCROLL_QUIT, 0, 0, null);
                return;
            }
        }
        redraw();
        mUiHandler.postDelayed(mTicker, 50);
    }

    public void reloadScrollEffect() {
        mScrollY = 0;
        redraw();
    }

    public void reloadTurnEffect() {
        mScrollY = 0;
        redraw();
    }

    // ------------------------------------------------------------------ highlights and selection

    /** Draws a stored highlight (positions in core's form, of its first and last character) with its colour; type BookHighLight.TYPE_*. */
    public void addHighlightItem(long id, String positionS, String positionE, int color, int type) {
        int[] s = parsePosition(positionS);
        int[] e = parsePosition(positionE);
        if (s == null || e == null || s[0] != e[0]) {
            return;
        }
        removeHighlightItem(id);
        HighlightItem item = new HighlightItem();
        item.id = id;
        item.chap = s[0];
        item.start = Math.min(s[1], e[1]);
        // the end position is the last character's (getHighlightPosition(false))
        item.end = Math.max(s[1], e[1]) + 1;
        item.color = color;
        item.type = type;
        mHighlights.add(item);
        redraw();
    }

    public void removeHighlightItem(long id) {
        for (int i = mHighlights.size() - 1; i >= 0; i--) {
            if (mHighlights.get(i).id == id) {
                mHighlights.remove(i);
            }
        }
        redraw();
    }

    public void editHighlightItem(long id, int oldType, int newType) {
        for (HighlightItem item : mHighlights) {
            if (item.id == id && item.type == oldType) {
                item.type = newType;
            }
        }
        redraw();
    }

    /** Changes the colour of a drawn highlight. */
    public void editHighlightColor(long id, int color) {
        for (HighlightItem item : mHighlights) {
            if (item.id == id) {
                item.color = color;
            }
        }
        redraw();
    }

    public void clearHighlightItems() {
        mHighlights.clear();
        redraw();
    }

    private HighlightItem highlightAt(int x, int y) {
        Pager.Page p = page();
        if (p == null || mPatchPage != null) {
            return null;
        }
        int off = mPager.offsetAt(chapterText(mChap), p, x, y);
        for (HighlightItem item : mHighlights) {
            if (item.chap == mChap && off >= item.start && off < item.end) {
                return item;
            }
        }
        return null;
    }

    /** The paragraphs (index in the chapter) that end on the page shown, each with the rectangle of its last character. */
    public SparseArray<RectF> getPageParagraphEnds() {
        SparseArray<RectF> ends = new SparseArray<>();
        Pager.Page p = page();
        if (p == null || mPatchPage != null) {
            return ends;
        }
        String text = chapterText(p.chap);
        int paragraph = 0;
        for (int i = 0; i < p.start; i++) {
            paragraph += text.charAt(i) == '\n' ? 1 : 0;
        }
        for (int i = p.start; i <= p.end && i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                List<RectF> rs = i > p.start && text.charAt(i - 1) != '\n' ? mPager.rects(text, p, i - 1, i) : null;
                if (rs != null && !rs.isEmpty()) {
                    ends.put(paragraph, rs.get(rs.size() - 1));
                }
                paragraph++;
            }
        }
        return ends;
    }

    public boolean isSelecting() {
        return mSelecting;
    }

    /** Ends the selection. */
    public void exitHighlight() {
        boolean was = mSelecting;
        mSelecting = false;
        mDragHandle = 0;
        if (was && mDrawCallback != null) {
            mDrawCallback.onSelectionCleared(this);
        }
        redraw();
    }

    /** The selected text, at most maxLen characters (all when negative); mode 1 in traditional characters. */
    public String getHighlightContent(int maxLen, int mode) {
        if (!mSelecting) {
            return "";
        }
        String s = chapterText(mSelChap).substring(mSelStart, mSelEnd);
        if (maxLen >= 0 && s.length() > maxLen) {
            s = s.substring(0, maxLen);
        }
        return mode == 1 || mLanguageMode == 1 ? convertStrFanJian(s, 1) : s;
    }

    /** The selection's start (true) or end position. */
    public String getHighlightPosition(boolean start) {
        if (!mSelecting) {
            return "";
        }
        return createPosition(mSelChap, start ? mSelStart : Math.max(mSelStart, mSelEnd - 1), false);
    }

    public int getHighlightParagraphChapterIndex() {
        return mSelecting ? mSelChap : mChap;
    }

    /** The index, in its chapter, of the paragraph that the selection starts in. */
    public int getHighlightParagraphID() {
        String text = chapterText(mSelChap);
        int n = 0;
        for (int i = 0; i < Math.min(mSelStart, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    /** The selection's start, as an offset in its paragraph. */
    public int getHighlightParagraphSrcOff() {
        String text = chapterText(mSelChap);
        int nl = text.lastIndexOf('\n', Math.max(0, mSelStart - 1));
        return mSelStart - (nl < 0 ? 0 : nl + 1);
    }

    /** Selects the whole paragraph (by its index in the current chapter). */
    public boolean highlightParagraph(int paragraphIndex) {
        String text = chapterText(mChap);
        int s = 0;
        for (int i = 0; i < paragraphIndex; i++) {
            int nl = text.indexOf('\n', s);
            if (nl < 0) {
                return false;
            }
            s = nl + 1;
        }
        int e = text.indexOf('\n', s);
        mSelecting = true;
        mSelChap = mChap;
        mSelStart = s;
        mSelEnd = e < 0 ? text.length() : e;
        redraw();
        return true;
    }

    /** Whether the selection's start (0) or end (1) lies in a drawn highlight. */
    public boolean isHighlightOverlap(int end) {
        if (!mSelecting) {
            return false;
        }
        int off = end == 0 ? mSelStart : mSelEnd - 1;
        for (HighlightItem item : mHighlights) {
            if (item.chap == mSelChap && off >= item.start && off < item.end) {
                return true;
            }
        }
        return false;
    }

    /** Marks the keyword's matches on the pages until exitSearchHighlight. */
    public void enterSearchHighlight(String keyword) {
        mSearchKeyword = TextUtils.isEmpty(keyword) ? null : keyword;
        redraw();
    }

    public void enterSearchHighlight(String[] keywords) {
        enterSearchHighlight(keywords == null || keywords.length == 0 ? null : keywords[0]);
    }

    public void exitSearchHighlight() {
        mSearchKeyword = null;
        redraw();
    }

    /**
     * The keyword's matches from the chapter on (case ignored), at most max of them, each with the
     * text around it.
     */
    public List<SearchHit> search(String keyword, int fromChapter, int max) {
        List<SearchHit> hits = new ArrayList<>();
        if (mBook == null || TextUtils.isEmpty(keyword)) {
            return hits;
        }
        String key = keyword.toLowerCase(Locale.ROOT);
        for (int c = Math.max(0, fromChapter); c < mBook.chapters.size() && hits.size() < max; c++) {
            String text = mBook.chapters.get(c).text;
            String lower = text.toLowerCase(Locale.ROOT);
            int i = lower.indexOf(key);
            while (i >= 0 && hits.size() < max) {
                SearchHit hit = new SearchHit();
                hit.chapIndex = c;
                hit.chapName = chapterTitle(c);
                hit.positionS = createPosition(c, i, false);
                hit.positionE = createPosition(c, i + key.length() - 1, false);
                int a = Math.max(0, i - 12);
                int b = Math.min(text.length(), i + key.length() + 24);
                hit.summary = text.substring(a, b).replace('\n', ' ');
                hits.add(hit);
                i = lower.indexOf(key, i + key.length());
            }
        }
        return hits;
    }

    // ------------------------------------------------------------------ drawing

    private class PageDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            drawPage(canvas, getBounds(), true, true);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /** The page's background alone, as a bitmap of the view's size; null before the view has a size. */
    public Bitmap getBgBitmap() {
        return layerBitmap(true, false);
    }

    /** The page's text and info bars on a transparent bitmap of the view's size. */
    public Bitmap getFontBitmap() {
        return layerBitmap(false, true);
    }

    private Bitmap layerBitmap(boolean bg, boolean text) {
        if (mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(b), new Rect(0, 0, mWidth, mHeight), bg, text);
        return b;
    }

    private void drawBackground(Canvas canvas, Rect bounds) {
        canvas.drawColor(mBgColor);
        if (mUseBgImg && !TextUtils.isEmpty(mBgImgPath)) {
            if (mBgImg == null && new File(mBgImgPath).isFile()) {
                mBgImg = BitmapFactory.decodeFile(mBgImgPath);
            }
            if (mBgImg != null) {
                Rect dst = new Rect(bounds);
                if (!mFullscreenBg) {
                    dst.top += (int) infobarTop();
                    dst.bottom -= (int) infobarBottom();
                }
                canvas.drawBitmap(mBgImg, null, dst, null);
            }
        }
    }

    void drawPage(Canvas canvas, Rect bounds, boolean bg, boolean text) {
        if (bg) {
            drawBackground(canvas, bounds);
        }
        Pager.Page p = page();
        if (!text || p == null) {
            return;
        }
        if (mPatchPage != null) {
            mPaint.setColor(mFontColor);
            for (Pager.Line line : mPatchPage.lines) {
                canvas.drawText(mPatchText, line.start, line.end, line.x, line.baseline, mPaint);
            }
            return;
        }
        if (mIsAutoScrolling && mScrollY > 0) {
            Pager.Page next = nextPage();
            if (mScrollMode == SCROLL_SMOOTH) {
                canvas.save();
                canvas.translate(0, -mScrollY);
                drawText(canvas, p);
                if (next != null) {
                    canvas.translate(0, mHeight);
                    if (bg) {
                        drawBackground(canvas, bounds);
                    }
                    drawText(canvas, next);
                }
                canvas.restore();
            } else {
                drawText(canvas, p);
                if (next != null) {
                    canvas.save();
                    canvas.clipRect(0, 0, mWidth, mScrollY);
                    if (bg) {
                        drawBackground(canvas, bounds);
                    }
                    drawText(canvas, next);
                    canvas.restore();
                    mFill.setColor(mFontColor);
                    mFill.setStrokeWidth(Math.max(2, mPaint.getTextSize() / 10));
                    canvas.drawLine(0, mScrollY, mWidth, mScrollY, mFill);
                }
            }
        } else if (mEffectMode == EFFECT_SCROLL && mScrollY > 0) {
            Pager.Page next = nextPage();
            canvas.save();
            canvas.clipRect(mPager.area);
            canvas.translate(0, -mScrollY);
            drawLines(canvas, p);
            if (next != null) {
                canvas.translate(0, mPager.area.height());
                drawLines(canvas, next);
            }
            canvas.restore();
            drawInfobars(canvas, p);
        } else if (!(bg && drawTurn(canvas, bounds, p))) {
            drawText(canvas, p);
        }
        if (mDrawCallback != null) {
            mDrawCallback.onDrawPage(canvas, this, bounds);
        }
    }

    private Pager.Page nextPage() {
        List<Pager.Page> pages = pages(mChap);
        if (mPageIndex + 1 < pages.size()) {
            return pages.get(mPageIndex + 1);
        }
        return mChap + 1 < mBook.chapters.size() ? pages(mChap + 1).get(0) : null;
    }

    private void drawText(Canvas canvas, Pager.Page p) {
        drawLines(canvas, p);
        drawInfobars(canvas, p);
    }

    private void drawLines(Canvas canvas, Pager.Page p) {
        String text = chapterText(p.chap);
        for (HighlightItem item : mHighlights) {
            if (item.chap != p.chap) {
                continue;
            }
            for (RectF r : mPager.rects(text, p, item.start, item.end)) {
                if (item.type == BookHighLight.TYPE_NOTE) {
                    mFill.setColor(item.color);
                    mFill.setStrokeWidth(Math.max(2, mPaint.getTextSize() / 12));
                    canvas.drawLine(r.left, r.bottom, r.right, r.bottom, mFill);
                } else {
                    mFill.setColor((item.color & 0x00ffffff) | 0x66000000);
                    canvas.drawRect(r, mFill);
                }
            }
        }
        if (mSearchKeyword != null) {
            String lower = text.toLowerCase(Locale.ROOT);
            String key = mSearchKeyword.toLowerCase(Locale.ROOT);
            mFill.setColor(0x66ffcc00);
            for (int i = lower.indexOf(key, p.start); i >= 0 && i < p.end; i = lower.indexOf(key, i + key.length())) {
                for (RectF r : mPager.rects(text, p, i, i + key.length())) {
                    canvas.drawRect(r, mFill);
                }
            }
        }
        if (mSelecting && mSelChap == p.chap) {
            mFill.setColor(0x553388ff);
            for (RectF r : mPager.rects(text, p, mSelStart, mSelEnd)) {
                canvas.drawRect(r, mFill);
            }
        }
        mPaint.setColor(mFontColor);
        mTitlePaint.setColor(mFontColor);
        for (Pager.Line line : p.lines) {
            if (line.box != null) {
                drawImage(canvas, p.chap, line);
                continue;
            }
            String s = convert(text.substring(line.start, line.end));
            canvas.drawText(s, line.x, line.baseline, line.title ? mTitlePaint : mPaint);
        }
    }

    private void drawInfobars(Canvas canvas, Pager.Page p) {
        mInfoPaint.setColor((mFontColor & 0x00ffffff) | 0x99000000);
        float size = mInfoPaint.getTextSize();
        float left = mPadding.left + mMargin.left;
        float right = mWidth - mPadding.right - mMargin.right;
        float top = infobarTop();
        if (top > 0) {
            float y = mPadding.top + (top + size) / 2 - size * 0.15f;
            String name = TextUtils.ellipsize(convert(chapterTitle(p.chap)), mInfoPaint, right - left, TextUtils.TruncateAt.END).toString();
            canvas.drawText(name, left, y, mInfoPaint);
        }
        float bottom = infobarBottom();
        if (bottom > 0) {
            float y = mHeight - mPadding.bottom - (bottom - size) / 2 - size * 0.2f;
            String time = !TextUtils.isEmpty(mInfoTime) ? mInfoTime : sInfoTime;
            float power = mInfoPower >= 0 ? mInfoPower : sInfoPower;
            StringBuilder info = new StringBuilder(time == null ? "" : time);
            if (power >= 0) {
                info.append(info.length() > 0 ? "  " : "").append(Math.round(power * 100)).append('%');
            }
            canvas.drawText(info.toString(), left, y, mInfoPaint);
            String progress;
            if ((mEnableFlag & FLAG_POSITION_BY_PAGE) != 0) {
                progress = (p.index + 1) + "/" + pages(p.chap).size();
            } else {
                progress = String.format(Locale.ROOT, "%.1f%%", (mSerialFullProgress ? getPositionPercent()
                        : (float) p.end / Math.max(1, chapterText(p.chap).length())) * 100);
            }
            canvas.drawText(progress, right - mInfoPaint.measureText(progress), y, mInfoPaint);
            if (mIdeaRect != null && mEventCallback != null) {
                int len = Math.max(1, chapterText(p.chap).length());
                String count = mEventCallback.onLoadInformationIdeaCountEvent(p.chap, (float) p.start / len, p.chap, (float) p.end / len);
                if (!TextUtils.isEmpty(count) && !"0".equals(count)) {
                    canvas.drawText(count, mIdeaRect.centerX() - mInfoPaint.measureText(count) / 2, y, mInfoPaint);
                }
            }
        }
    }

    /** The rectangles of the selection on the page, for the reader's selection view. */
    public List<RectF> getHighlightRects() {
        if (!mSelecting || page() == null || mSelChap != mChap) {
            return new ArrayList<>();
        }
        return mPager.rects(chapterText(mChap), page(), mSelStart, mSelEnd);
    }

    @Override
    public String toString() {
        return "LayoutCore[" + mBookPath + " " + getPosition() + "]";
    }

    // ---- the reader's online books ----

    private int mBookId;

    /** The server's id of the book about to be opened (0 for a book of the device): the chapters asked for carry it. */
    public void setBookId(int bookId) {
        mBookId = bookId;
    }

    // ---- listening (h12b) ----

    /** A tap on the page's middle while listening: the listen window. */
    public static final int MSG_TTS_WINDOW = 90049;

    private boolean mListening;

    /** While the reader listens, a tap on the page's middle is the listen window's rather than the menu's. */
    public void setListening(boolean listening) {
        mListening = listening;
    }

    // ------------------------------------------------------------------ images and the gallery

    /** The id of the book's gallery: all its images, in reading order. */
    public static final int GALLERY_ID = 1;

    /** The images drawn, by book and path. */
    private final HashMap<String, Bitmap> mImages = new HashMap<>();
    private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private void drawImage(Canvas canvas, int chap, Pager.Line line) {
        String path = mBook.chapters.get(chap).images.get(line.image).path;
        String key = mBook.path + "!" + path;
        if (!mImages.containsKey(key)) {
            InputStream in = mBook.resource(path);
            mImages.put(key, in == null ? null : BitmapFactory.decodeStream(in));
        }
        Bitmap bitmap = mImages.get(key);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, line.box, mImagePaint);
        } else {
            mFill.setColor((mFontColor & 0x00ffffff) | 0x33000000);
            canvas.drawRect(line.box, mFill);
        }
    }

    /** A tap on an image of the page opens the gallery at it; false when no image is there. */
    private boolean openGalleryAt(int x, int y) {
        Pager.Page p = mPatchPage == null ? page() : null;
        if (p == null) {
            return false;
        }
        for (Pager.Line line : p.lines) {
            if (line.box != null && line.box.contains(x, y)) {
                int index = line.image;
                for (int c = 0; c < p.chap; c++) {
                    index += mBook.chapters.get(c).images.size();
                }
                send(MSG_TOUCH_RECT, (int) line.box.left, (int) line.box.top, new JNIMessageInts((int) line.box.right, (int) line.box.bottom));
                send(MSG_GALLERY_OPEN, GALLERY_ID, index, null);
                return true;
            }
        }
        return false;
    }

    /** The book's gallery: each image's file, with its chapter's title as its main title and its alt text as its sub title. */
    @Override
    public JNIGalleryImageInfo getCurGalleryInfo(int id) {
        if (id != GALLERY_ID || mBook == null) {
            return null;
        }
        JNIGalleryImageInfo info = new JNIGalleryImageInfo();
        for (int c = 0; c < mBook.chapters.size(); c++) {
            for (BookSource.Image img : mBook.chapters.get(c).images) {
                info.addImage(img.path, chapterTitle(c), img.alt);
            }
        }
        return info.getGalleryImages().isEmpty() ? null : info;
    }
}
