package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import epub.task.ChapPackTaskManager;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.core.ebk3.MagazineChapterManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaListConfig;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.IdeaPageConfig;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Book.TxtBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadingTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import readstatus.ReadStatusView;
import relation.RelationManager;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static final String DICT_DIR = "dict";
    public static boolean flagC = false;
    public static boolean sEnabled;
    private static long lastTipTime = -1L;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;
    public String bookPath;
    boolean isFromDrm = false;
    public boolean isBookOpened;
    private boolean isAutoTurnPage;
    private boolean mIsStarted;
    private boolean mIsVisible;
    private String adContent;
    private String adId;
    private String bookId;
    private AudioWindow chapterNavigator;
    private Activity_BookBrowser_TXT activity;
    private ZoomGestureHandler bookCallback;
    private BookLinkHandler feeJumper;
    private ReadMenuHelper readMenuHelper;
    private boolean isPaused;
    private GalleryManager galleryManager;
    private int lastMenuId;
    private int lastChapIndex;
    private HighLighter highLighter;
    private IReadWidget readWidget;
    private ChapterChangeListener actionObserver;
    private IdeaManager ideaManager;
    private boolean isChapPackShown;
    private boolean isAdInitialized = false;
    private TtsController ttsController;
    private ReadingTask bookTask;
    private ReadingTask bookStatsTask;
    private BookCityHelper mBookCityHelper;
    private int mOrientationValue;
    private RelationManager.OnRelationListener mRelationListener = new RelationManager.OnRelationListener() {
        @Override
        public void onRelationChanged(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            BookBrowserFragment.this.isAutoScrolling = true;
        }
    };
    private Time time = new Time();
    public MotionEvent touchEvent = null;
    private boolean isIdeaEmpty = true;
    private boolean isDragging = false;
    private int currentChapterId = -1;
    private GuideHelper guideHelper;
    private int mLastLaunchedId = -1;
    private boolean bookReady;
    private boolean isRefreshNeeded;
    private boolean hasReportedError;
    private boolean isFeeChecked = true;
    private int[] diffScreenPadding = new int[]{0, 0, 0, 0};
    private LayoutInflater layoutInflater;
    private ReadStatusView mBrowserLayout;
    private NightShadowBookBrowserFrameLayout frameLayout;

    private static class ExtendedIdeaHolder extends IdeaHolder {
        public TextView extraText;

        private ExtendedIdeaHolder() {
        }
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Looks up WindowManager.LayoutParams.buttonBrightness by reflection once and caches the
         * Field. It returns false only when this lookup throws; once the field is cached, later
         * calls skip the lookup and return true.
         */
        static boolean loadVipState() {
            boolean buttonBrightness = true;
            if (buttonBrightnessField == null) {
                try {
                    Class clz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    buttonBrightness = false;
                } catch (NoSuchFieldException e2) {
                    e2.printStackTrace();
                    buttonBrightness = false;
                }
            }
            return buttonBrightness;
        }

        /**
         * Does nothing unless loadVipState has cached the field, so call that first. Reflection
         * errors are printed and swallowed, so the window attributes are left unchanged on
         * failure.
         */
        static void setButtonBrightness(WindowManager.LayoutParams attrs, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(attrs, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so that a pending idea callback does not keep a closed reader
     * alive. The chain of null checks covers a fragment that has been collected or has no layout
     * core yet.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The page is relaid and refreshed only when the changed ids include the chapter being
            // shown. currentChapterId is the core's 0-based index plus one, so the ids in the list
            // are 1-based.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null && chapterIds.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }

        }
    }

    /**
     * The statsInformation passed in is cast to String and used as the download key, so whoever
     * registers this listener must pass a String. Auto scroll is stopped before the core is told
     * the chapter download failed.
     */
    class DownloadCancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object statsInformation) {
            EbkDownloader.getInstance().cancelDownload((String) statsInformation);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is open, 24 and 25 (KeyEvent volume up and down) are returned
            // unconsumed, so the system or the window can handle them. Every other key still goes
            // to the layout core.
            if (BookBrowserFragment.this.mControl.hasShowWindow()) {
                switch (keyCode) {
                    case 24:
                    case 25:
                        return false;
                }
            }

            int key = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.layoutCore.onKey(key, action);
        }
    }

    /**
     * When the book is already open, only the listeners are attached. Otherwise open() runs, and
     * the listeners are attached later in onBookOpened after a successful result. The layout core
     * is set before either path, because open() and the callbacks rely on it.
     */
    private final void loadBookContent() {
        if (this.book != null) {
            this.book.setLayoutCore(this.layoutCore);
            if (!this.book.isReady()) {
                this.book.open();
            } else {
                this.initTouchListener();
                this.initKeyListener();
            }
        }

    }

    private final void closeMenu() {
        this.activity.closeMenu();
    }

    /**
     * Exit code 4 asks the caller to reopen the book and code 1 is a plain failure. The code is
     * recorded before finish() so it is in place when the screen closes.
     */
    private final void exitReader(boolean needReopen) {
        this.finishWithFailCode(needReopen ? 4 : 1);
        this.finish();
    }

    private final void reopenBook() {
        this.onBookOpened(-9527);
    }

    /**
     * Runs when the core reports an open result. The per-open flags are reset first, so a second
     * open does not inherit an old error or refresh state.
     */
    private final void onBookOpened(int chapterIndex) {
        this.activity.dismissLoading();
        this.lastChapIndex = -1;
        this.isRefreshNeeded = false;
        this.hasReportedError = false;
        if (this.isCloudBook()) {
            // For cloud serial books the catalog is refreshed and the finished flag is copied into
            // both the core and the BookItem, 1 for finished and 0 otherwise. Local books only
            // push a flag that was already stored.
            if (this.book.isSerial() && this.loadSerialCatalog()) {
                this.updateCatalog();
                this.layoutCore.setCatalogStatus(((TxtBook) this.book).isBookOver());
                if (this.book.getBookItem() != null) {
                    this.book.getBookItem().mBookOverStatus = ((TxtBook) this.book).isBookOver() ? 1 : 0;
                }
            }
        } else if (this.book.getBookItem() != null && this.book.getBookItem().mBookOverStatus == 1) {
            this.layoutCore.setCatalogStatus(true);
        }

        if (!this.isCloudBook() && this.book.isSerial()) {
            this.updateCatalog();
        }

        // The fee-page switch is read on every open, whether the open succeeded or not, and it
        // defaults to true when unset.
        boolean success = this.book.checkOpenResult();
        this.isFeeChecked = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        if (!success) {
            int errorCode = -1;
            // A local book that fails to open always closes the reader. errorCode stays -1 when
            // the core reports no error object.
            if (!this.isCloudBook()) {
                if (this.layoutCore != null && this.layoutCore.getOpenError() != null) {
                    errorCode = this.layoutCore.getOpenError().code;
                }

                this.failOpenWithDetail(9, null, "on " + "onJNIEventBookOpenSuccess" + " -- getOpenError=" + errorCode + "::");
                this.finish();
            } else {
                ZLError error = this.layoutCore.getOpenError();
                // these open errors are waited out behind a progress dialog instead of closing the reader
                if (error == null || error.code != 601 && error.code != 603 && error.code != 607 && error.code != 608 && error.code != 609 && error.code != 610 && error.code != 613) {
                    if (this.layoutCore != null && this.layoutCore.getOpenError() != null) {
                        errorCode = this.layoutCore.getOpenError().code;
                    }

                    this.failOpenWithDetail(9, null, "on " + "onJNIEventBookOpenSuccess" + " -- getOpenError=" + errorCode + "::");
                    this.finish();
                } else {
                    if (error.code == 601 || error.code == 603) {
                        // Only codes 601 and 603 bump mOrientationValue. The other waited-out
                        // codes do not change it.
                        this.mOrientationValue++;
                    }

                    String tipMsg = this.getResources().getString(R.string.opening_tip);
                    this.showProgressDialog(tipMsg, new APP.OnDialogCancelListener() {
                        @Override
                        public void onCancel(Object statsInformation) {
                            // Cancelling the dialog closes the reader only while the book is still
                            // not ready. It also marks the error as reported and cancels all
                            // chapter pack tasks, so no download keeps running after the reader is
                            // gone.
                            if (!BookBrowserFragment.this.bookReady) {
                                BookBrowserFragment.this.hasReportedError = true;
                                ChapPackTaskManager.getInstance().cancelAll();
                                BookBrowserFragment.this.finish();
                            }

                        }
                    }, null);
                    // With 613 the reader stays open and isRefreshNeeded is set instead.
                    if (error.code == 613) {
                        this.isRefreshNeeded = true;
                    }

                }
            }
        } else {
            if (this.isCloudBook() && !this.book.isSerial() && this.loadSerialCatalog()) {
                this.updateCatalog();
                this.layoutCore.setCatalogStatus(((TxtBook) this.book).isBookOver());
                if (this.book.getBookItem() != null) {
                    this.book.getBookItem().mBookOverStatus = ((TxtBook) this.book).isBookOver() ? 1 : 0;
                }
            }

            // Cloud books that are not serial request and show 5 ideas, with a list cache of 20.
            // All other books use 1, with a cache of 4. These are static values, so the most
            // recently opened book sets them for every reader.
            if (this.isCloudBook() && !this.book.isSerial()) {
                IdeaPageConfig.requestCount = 5;
                IdeaPageConfig.showCount = 5;
                IdeaListConfig.requestCount = 5;
                IdeaListConfig.showCount = 5;
                IdeaListConfig.cacheCount = 20;
            } else {
                IdeaPageConfig.requestCount = 1;
                IdeaPageConfig.showCount = 1;
                IdeaListConfig.requestCount = 1;
                IdeaListConfig.showCount = 1;
                IdeaListConfig.cacheCount = 4;
            }

            // getChapIndexCur is 0-based and the idea ids are 1-based. For example, core index 0
            // becomes chapter id 1.
            this.currentChapterId = this.layoutCore.getChapIndexCur() + 1;
            this.ideaManager.loadIdeas(this.currentChapterId, this.actionObserver);
            this.setReadChapter(this.book.getChapterIndex());
            this.loadCloudBookmarks();
            this.initTouchListener();
            this.initKeyListener();
            this.mBookCityHelper = new BookCityHelper(this.activity, this.bookView, this.highLighter, this.layoutCore, this.book);
            if (this.book instanceof SerializedEpubBook) {
                SerializedEpubBook serialBook = (SerializedEpubBook) this.book;
                serialBook.initChapterInfo();
                serialBook.initExtraInfo();
            }

            // The widget is created only once for each fragment instance, so reopening the book
            // keeps the existing widget and its first book id.
            if (this.readWidget == null) {
                this.readWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(this.getActivity(), this.frameLayout);
                if (this.readWidget != null) {
                    this.readWidget.initDataManager(String.valueOf(this.book.getBookItem().mBookID), this.getChapterId());
                    this.readWidget.setBookName(this.book.getBookItem().mName);
                    this.readWidget.setFileName(this.bookPath);
                }
            }

            BookItem bookItem = this.book.getBookItem();
            // bookId falls back to "0" when there is no BookItem. A cover is downloaded only for a
            // real id, 0 excluded, whose cover file is missing.
            this.bookId = bookItem == null ? "0" : String.valueOf(bookItem.mBookID);
            if (bookItem != null && bookItem.mBookID != 0 && !FILE.isExist(bookItem.mCoverPath)) {
                String coverUrl = URL.URL_COVER_DOWNLOAD + this.bookId;
                coverUrl = URL.appendURLParam(coverUrl);
                String coverPath = PATH.getCoverPathName(bookItem.mFile);
                VolleyLoader.getInstance().get(coverUrl, coverPath, null);
            }

            if (this.book.getBookItem().mResourceType == 1) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("bid", String.valueOf(this.book.getBookItem().mBookID));
                map.put("magazingID", String.valueOf(this.book.getBookItem().mResourceId));
                map.put("src", String.valueOf(this.book.getBookItem().mBookSrc));
                map.put("bookname", this.book.getBookItem().mName);
                BEvent.event("bk_magazine", map);
                this.readMenuHelper = new ReadMenuHelper(this.activity, this.layoutCore, this.book);
                // A magazine counts as having stored state if either its saved int is non-zero or
                // it has cached chapters. The menu helper is initialised only in that case. An
                // isPaused value that is already true skips both lookups.
                if (!this.isPaused) {
                    this.isPaused = SPHelper.getInstance().getInt(String.valueOf(this.book.getBookItem().mResourceId), 0) != 0;
                }

                if (!this.isPaused) {
                    this.isPaused = MagazineChapterManager.getInstance().getChapterCount(this.book.getBookItem().mResourceId) > 0;
                }

                if (this.isPaused) {
                    this.readMenuHelper.init();
                }
            }

            // The guide is shown until the "guideNew12" flag is set. Selecting that guide opens
            // the read menu.
            if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
                if (this.guideHelper == null) {
                    this.guideHelper = new GuideHelper();
                }

                this.guideHelper.show(this.getActivity(), "guideNew12");
                this.guideHelper.setOnGuideListener(new GuideHelper.OnGuideListener() {
                    @Override
                    public void onGuideSelected(String guideLabel) {
                        if ("guideNew12".equals(guideLabel)) {
                            BookBrowserFragment.this.toggleReadMenu();
                        }

                    }
                });
            }

            this.galleryManager = new GalleryManager(this.activity, this.layoutCore);
            this.fetchCircleInfo();
            // lastMenuId is stored 1-based, with 0 meaning none. For example, 3 jumps to chapter
            // index 2, offset 0.
            if (this.lastMenuId != 0) {
                this.layoutCore.onGotoPosition(core.createPosition(this.lastMenuId - 1, 0, false));
            }

            if (this.book.getBookItem().mBookID != 0) {
                RelationManager.getInstance().requestRelation(this.book.getBookItem().mBookID, 3, 1, this.mRelationListener);
            }

            // bookReady is set before the reading tasks start. A later cancel of the progress
            // dialog then no longer closes the reader.
            this.bookReady = true;
            this.bookStatsTask.setBookId(this.bookId);
            this.bookTask.setBookId(this.bookId);
            String chapterIndexStr = String.valueOf(this.getCurChapterIndex());
            // A chapter is timed by exactly one task: the stats task while TTS is listening,
            // otherwise the reading task.
            boolean listen = this.ttsController != null && this.ttsController.isListening();
            if (listen) {
                this.bookStatsTask.startChapter(chapterIndexStr);
            } else {
                this.bookTask.startChapter(chapterIndexStr);
            }

            ArrayMap<String, String> eventParams = new ArrayMap<>();
            eventParams.put("page_type", "reading");
            eventParams.put("page_key", this.bookId);
            eventParams.put("cli_res_type", "show");
            BEvent.showEvent(eventParams, true, null);
            // The core's network chapter limit is raised only when the item reports new chapters,
            // meaning a count greater than 0.
            if (this.book != null && this.book.getBookItem() != null && this.book.getBookItem().mNewChapCount > 0) {
                this.layoutCore.setNetMaxChapterIndex(this.book.getBookItem().mNewChapCount);
            }

            // Update notices are fetched only for books that are not serial, have a real id and
            // are still marked as not finished, which is status 0.
            if (this.book != null && this.book.getBookItem() != null && !this.book.isSerial() && this.book.getBookItem().mBookID != 0 && this.book.getBookItem().mBookOverStatus == 0) {
                this.fetchUpdateNotify();
            }

            this.showDeleteContentDialog();
        }

    }

    /**
     * Returns chapter 0 when no book is loaded.
     */
    private int getChapterId() {
        return this.book != null ? this.book.getChapterIndex() : 0;
    }

    private final void showFirstPageTip() {
        this.ttsController.stop(BID.TTSStopBy.reachEnd, true);
        APP.showToast(R.string.tip_already_first_page);
    }

    /**
     * Quick repeated clicks are ignored. TTS is always stopped when the end is reached, and the
     * tip logic runs only when there is no next chapter and the current page is not an HTML fee
     * page.
     */
    private final void onReachPageEnd(boolean isFooter) {
        if (!Util.inQuickClick()) {
            boolean isPlaying = !this.ttsController.isStatus(TTSStatus.Play);
            this.ttsController.stop(BID.TTSStopBy.reachEnd, true);
            if (!this.book.hasNextChapter()) {
                this.dismissPendingWindow();
                this.releaseChapterWindow();
                if (this.layoutCore.isHtmlFeePageCur()) {
                    return;
                }

                // the tip is shown at most once per second
                boolean isInQuickClick = System.currentTimeMillis() - lastTipTime > 0L && System.currentTimeMillis() - lastTipTime < 1000L;
                if (isPlaying && !isInQuickClick) {
                    this.openMoreFreeBooks(!isFooter);
                    lastTipTime = System.currentTimeMillis();
                }
            }

        }
    }

    /**
     * A message with the "insertTailPageAD:" prefix carries the ad id after the prefix. It is
     * stored, handed to the link handler, reported as a chapter ad, and then the method returns.
     * Any other non-empty text is reported as an ad event of type 1.
     */
    private final void handleAdMessage(JNIMessageStrs strs, int arg1, int arg2) {
        this.adContent = strs.str1;
        if (!TextUtils.isEmpty(strs.str1)) {
            if (strs.str1.startsWith("insertTailPageAD:")) {
                int length = "insertTailPageAD:".length();
                String advId = strs.str1.substring(length);
                this.adId = advId;
                if (this.feeJumper != null) {
                    this.feeJumper.setAdId(this.adId);
                }

                this.reportChapAdShowEvent(advId);
                return;
            }

            ArrayMap<String, String> params = DeviceInfor.getBaseParams(this.getActivity());
            params.put("p1", Account.getInstance().getUserId());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(1));
            params.put("adid", strs.str1);
            // The position id has the form bookId_pos_chapterIndex. For example, book 12 at
            // chapter 3 gives "12_pos_3".
            params.put("posid", this.book.getBookItem().mBookID + "_pos_" + this.book.getChapterIndex());
            AdManager.getInstance().reportEvent(this.getActivity(), 0, params);
        }

        if (this.book != null && this.book.getBookItem() != null) {
            String chapterStartStr = this.book.getBookItem().mName;
            String bookId = String.valueOf(this.book.getBookItem().mBookID);
        }

    }

    /**
     * A click is reported as type 2 with the same position id as the display event. Serialized
     * epub books also receive the click source first.
     */
    private final void handleAdAction(JNIMessageStrs strs, int arg1, int arg2) {
        String src = strs.str1;
        if (this.book instanceof SerializedEpubBook && !TextUtils.isEmpty(src)) {
            SerializedEpubBook serialBook = (SerializedEpubBook) this.book;
            serialBook.onAdClicked(src);
        }

        if (!TextUtils.isEmpty(src)) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(this.getActivity());
            params.put("p1", Account.getInstance().getUserId());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(2));
            params.put("adid", src);
            params.put("posid", this.book.getBookItem().mBookID + "_pos_" + this.book.getChapterIndex());
            AdManager.getInstance().reportEvent(this.getActivity(), 0, params);
        }

        if (this.book != null && this.book.getBookItem() != null) {
            String name = this.book.getBookItem().mName;
            String bookID = String.valueOf(this.book.getBookItem().mBookID);
        }

    }

    private final void openBookmarks(int actionBy) {
        this.toggleReadMenu();
        BEvent.event("bkmu");
    }

    private final void showImagePopup(JNIMessageStrs strs, int imagePageIndex, Rect rect, boolean isSlidable) {
        if (!this.layoutCore.isHtmlFeePageCur()) {
            Rect location = new Rect(rect);
            // below API 19 a visible status bar shifts the page content down
            if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                int oriTop = Util.getStatusBarHeight();
                location.top += oriTop;
                location.bottom += oriTop;
            }

            this.bookCallback = new ZoomGestureHandler(this.getActivity(), this.frameLayout, location, new PinchImageView.onImageViewStateChangeListener() {
                @Override
                public void onImageViewShow() {
                }

                @Override
                public void onImageViewDismiss() {
                    // The handler is cleared on dismiss, so the next image builds a new one.
                    BookBrowserFragment.this.bookCallback = null;
                }

                @Override
                public void onShareShow() {
                }

                @Override
                public void onShareHide() {
                }
            });
            this.bookCallback.show(this.layoutCore, strs.str1, strs.str2, isSlidable, false);
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }
}
