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
import com.torbedor.iReader.task.ReadTask;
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
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.threadpool.TaskExecutor;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import epub.task.ChapPackDownloader;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;
import chapfee.ChapFeeTracer;
import chapfee.ReportSwitch;
import java.util.Map;
import android.graphics.PointF;
import android.view.ViewGroup;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DRMTimeStampCallback;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.read.Core.Class.PageState;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.adThird.GdtActionTracker;
import epub.task.ChapterTokenProvider;
import java.util.Random;
import android.annotation.TargetApi;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.UrlOpener;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.tools.DeviceFlags;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowSite;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import color.ColorUtil;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.ListViewUtil;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.math.BigDecimal;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.read.Book.HighlightableBook;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.widget.AdapterView;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import notesync.HighLightKeyUtil;
import notesync.NoteSyncManager;
import java.io.UnsupportedEncodingException;
import org.json.JSONObject;
import android.content.res.Configuration;
import android.provider.Settings;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import java.net.URLEncoder;
import java.util.HashMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.FrameLayout;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;
import com.torbedor.iReader.core.ebk3.EbkTaskManager;
import com.torbedor.iReader.core.fee.FeeHelper;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.DictPlugin2;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.JsCallbackListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import java.io.File;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.ui.window.WindowBase;
import privilege.PrivilegeManager;
import web.VipUrls;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import com.torbedor.iReader.DB.KeyValueDb;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.uploadicon.UploadIconManager;
import chappack.ChapPackFee;
import chappack.ChapPackTask;
import java.io.FilenameFilter;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.DrawableCover;
import android.content.res.Resources;
import android.view.GestureDetector;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import ideadb.PercentIdeaDao;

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
    boolean isRefreshPending = false;
    public boolean isBookOpened;
    private boolean isAutoTurnPage;
    private boolean mIsStarted;
    private boolean mIsVisible;
    private String adContent;
    private String adId;
    private String bookId;
    private Activity_BookBrowser_TXT activity;
    private ZoomGestureHandler bookCallback;
    private BookLinkHandler feeJumper;
    private ReadMenuHelper readMenuHelper;
    private boolean hasMagazineState;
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
    private ReadTask bookTask, bookStatsTask;
    private BookCityHelper mBookCityHelper;
    private int mOrientationValue;
    private RelationManager.OnRelationListener mRelationListener = new RelationManager.OnRelationListener() {
        @Override
        public void onRelationChanged(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            BookBrowserFragment.this.hasRelation = true;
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
    public String bookType = "";
    private ReadMenu_Bar readMenuBar;
    private AudioWindow audioWindow;
    private VideoWindow videoWindow;
    private Rect mHighLightRect;
    private int pendingChapterId;
    private boolean isChapFeeRetry = false;
    private boolean mNeedRefresh;
    private String ideaContent;
    private String ideaDigest;
    private AbsWindow currentWindow;
    private IAdView adView;
    private IAdView chapterEndAdView;
    private float brightness;

    private String loadChapterSource;

    private boolean isChapPackPending;

    /**
     * Holds the 1-based serialized-epub chapter being downloaded, or -1 when none is in flight.
     */
    private int downloadChapId = -1;
    private String mExtraInfo;
    private String mExtraTag;
    private boolean isDrmTokenLoaded;
    private JNIDividePageCallback mDividePageCallback;
    private JNINavigationCallback mNavigationCallback;
    private ViewHighLight viewHighLight;
    private WindowCustomBackgroundTheme customThemeWindow;
    private ReaderController mReaderController;
    private String mExtraName;
    private CloudNoteRsp cloudNoteRsp;
    private SystemBarTintManager systemBarTintManager;
    private Random random;
    private IAdView mBannerAd;
    private boolean mPendingFlag;
    private boolean mFirstShow = true;
    private PageState mPageState = new PageState();
    public String extraText = "";
    private String chapterToken;
    private int mPageCount = 0;
    private int lastChapterId = -1;


    /**
     * Set only from the result of a server timestamp check; once true, another sync request fails
     * at once instead of asking the server again.
     */
    private boolean mDrmTimeStampSynced;

    private BookHighLight bookHighLight;

    private int mAdChapterCounter;
    public final static String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean sIsReading;
    public static boolean sNeedRefresh = false;
    private boolean hasPendingSelection;
    private DictPlugin dictPlugin;
    private boolean mIsAdShowing;
    private boolean mIsPaused;
    private boolean mIsExiting;
    private long lastHighlightId;
    private boolean mCanTurnPage = true;
    private boolean mIsJumping = false;
    private ArrayMap<String, String> mEventParams = new ArrayMap<>();
    private boolean mIsDestroyed = false;

    public static boolean sGlobalState;
    public static boolean sGlobalSwitch = false;
    private boolean ideaLoading = false;
    private boolean bottomOffsetEnabled;

    private int readMode = 1;
    private IdeaDialog ideaDialog;
    public static boolean sStaticState = false;
    private boolean isCopyAllowed = true;
    private boolean isFromShelf = false;
    private ArrayMap<String, String> chapExtraMap = new ArrayMap<>();
    private int lastTouchY;

    private Relation relation;
    private boolean isCloudBook;
    private boolean isCloudSyncAllowed;
    private Searcher searcher;
    private boolean ideaEnabled;
    private IdeaListener ideaListener;
    private boolean mIsDisplayingAd;
    private boolean isChapDownloading = false;
    private long startTime;
    private boolean isAutoScrolling;
    private int bottomOffset;
    private boolean isLayoutPending;
    private MotionEvent motionEvent = null;
    public static boolean sStateFlag;
    public static boolean sNeedRestart = false;
    private boolean isInited;
    private boolean isExited;
    private boolean isMenuPending;
    private boolean isCloudChecking;
    private DictPlugin2 dictPlugin2;
    private boolean isBrightnessChanged;
    private View contentView;
    private boolean isContentReady;
    private boolean hasShownGuide;
    private int pageIndex;
    boolean isSwitching = false;


    private CommonWindow webWindow;
    private WindowWebView webView;
    private long endTime;
    private boolean isAutoFlipping;
    private WindowBase baseWindow;
    private AbsWindow absWindow;
    private String drmErrorTag;
    private boolean isVipJumping;
    private AbsWindow autoScrollWindow;
    private AbsWindow topWindow;
    private AbsWindow bottomWindow;
    private boolean isSingleBtnDialog;
    private boolean isLandscape;
    private boolean mIsPageReady;
    private boolean isBuyingBook = false;
    private boolean needResumeDrm = false;
    private int drmFailChapterId = -1;
    boolean pendingFlag = false;
    public boolean isChapAdShowReported;
    private RectF imgRect;
    private boolean isDeleteDialogShown = false;
    private String mPendingText;

    private static class ExtendedIdeaHolder extends IdeaHolder {
        public TextView extraText;

        private ExtendedIdeaHolder() {
        }
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection, because the field may
     * not exist on every platform build. The Field is cached in a static after the first
     * successful lookup.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Looks up WindowManager.LayoutParams.buttonBrightness by reflection once and caches the
         * Field. It returns false only when this lookup throws; once the field is cached, later
         * calls skip the lookup and return true.
         */
        static boolean hasButtonBrightness() {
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
         * Does nothing unless hasButtonBrightness has cached the field, so call that first. Reflection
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
    class DownloadCancelListener implements APP.CancelListener {
        @Override
        public void onCancel(Object statsInformation) {
            EbkDownloader.getInstance().cancelDownload((String) statsInformation);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * Routes key events from the reading view to the layout engine, except volume keys while a
     * window is open.
     */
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
                    this.showProgressDialog(tipMsg, new APP.CancelListener() {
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
                    this.readWidget.initDataManager(String.valueOf(this.book.getBookItem().mBookID), this.getChapterIndex());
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
                // it has cached chapters. The menu helper is initialised only in that case. A
                // hasMagazineState value that is already true skips both lookups.
                if (!this.hasMagazineState) {
                    this.hasMagazineState = SPHelper.getInstance().getInt(String.valueOf(this.book.getBookItem().mResourceId), 0) != 0;
                }

                if (!this.hasMagazineState) {
                    this.hasMagazineState = MagazineChapterManager.getInstance().getChapterCount(this.book.getBookItem().mResourceId) > 0;
                }

                if (this.hasMagazineState) {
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
            String chapterIndexStr = String.valueOf(this.getChapterIndex());
            // A chapter is timed by exactly one task: the stats task while TTS is listening,
            // otherwise the reading task.
            boolean listen = this.ttsController != null && this.ttsController.isPlaying();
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
    public int getChapterIndex() {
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

    /**
     * Keys for values passed in bundles between this fragment and its callers.
     */
    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    /**
     * Cancelling ends with fail code 2 and then closes the host activity. The code is set before
     * finish.
     */
    class CancelExitListener implements APP.CancelListener {

        @Override
        public void onCancel(Object obj) {
            // Leaving from this dialog reports fail code 2 before closing the host activity.
            finishWithFailCode(2);
            getActivity().finish();
        }

    }

    /**
     * Dispatches a link tapped in the engine's page. Nothing happens until the link handler, the
     * book and its item all exist.
     */
    private final void handleJniMessage(JNIMessageStrs jni) {
        if (feeJumper == null || book == null || book.getBookItem() == null) return;

        if (!TextUtils.isEmpty(jni.str1)) {
            int chapID = book.getChapterIndex();
            // With effect mode 3 the current chapter index can lag behind the chapter being
            // loaded, so the id saved by the last download request is used instead.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                chapID = pendingChapterId;
            }
            if ("fee_reload".equals(jni.str1)) {
                // 重新加载并刷新
                mPresenter.reload(String.valueOf(book.getBookItem().mBookID), chapID);
                return;
            } else if ("chapter_order".equals(jni.str1)) {
                openChapter(book.getBookItem().mBookID, chapID);

                Map<String, String> param = new ArrayMap<>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_chapter");
                param.put("cli_res_name", "购买本章");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("batch_order".equals(jni.str1)) {
                // Opens the batch purchase with argument 0, then clears the pending chapter-pack
                // flag so a later pack request is not treated as outstanding.
                buyChapter(0);
                isChapPackPending = false;

                Map<String, String> param = new ArrayMap<>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_batch");
                param.put("cli_res_name", "批量购买");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("ad_button_href".equals(jni.str1)) {
                // An empty or missing order cache means no ad info is known, so the tap is
                // dropped.
                if (ChapterFeePresenter.readOrderCache == null || ChapterFeePresenter.readOrderCache.size() <= 0) return;
                // The order cache is keyed by book id text followed by the 1-based chapter number,
                // e.g. book 1234 at chapter index 4 gives the key "12345".
                ReadOrder readOrder = ChapterFeePresenter.readOrderCache.get(String.valueOf(book.getBookItem().mBookID) + (chapID + 1));
                if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl))
                    EntranceHelper.openUrl(readOrder.mAdInfo.mUrl, "");
                return;
            }
        }

        // The link-scheme branches below run when str1 is set but matched none of the keyword
        // commands above; an empty str1 also reaches here and falls through to handleLink.
        if (jni.str1 == null) return;
        if (jni.str1.startsWith("iReaderChapAdv://")) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());

            params.put("p1", Account.getInstance().getUserId());
            params.put("user", Account.getInstance().getUserName());

            // Type 2 reports a chapter ad click; the video ad branch below reports type 1 with the
            // same parameters.
            params.put("type", String.valueOf(2));
            params.put("adid", adContent);
            params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapterIndex());

            AdManager.getInstance().reportEvent(getActivity(), 1, params);

            feeJumper.onChapterAdClick(getActivity(), jni.str1);
        } else if (jni.str1.startsWith("iReaderGiftSend://1") || jni.str1.startsWith("iReaderGiftSend://2"))
        {
            feeJumper.onGiftSend(getActivity(), jni.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getChapterIndex());
        } else if (jni.str1.startsWith("iReaderDianZhan://")) {
            if (book instanceof SerializedEpubBook) {
                // The like count is stored against the 1-based chapter number, so the patch item
                // is reloaded and a refresh scheduled to show the new count.
                int chapterIndex = book.getChapterIndex() + 1;
                ((SerializedEpubBook) book).addChapterLike(chapterIndex);
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefresh();
            }
        } else if (jni.str1.startsWith("iReaderComment://")) {
            openBbs();
        } else if (jni.str1.startsWith("iReaderAdInsert://")) { // 插页广告
            mPresenter.clickAd(adView, jni.str1);
        } else if (jni.str1.startsWith("iReaderAdChapterEnd://")) { // 章后广告
            mPresenter.clickAd(chapterEndAdView, jni.str1);
        } else {
            feeJumper.handleLink(getActivity(), book, jni.str1);

            // The video link is handled first and the ad report is sent after it, so the report
            // does not delay the link.
            if (jni.str1.startsWith("iReaderAdVideo://")) {
                ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());

                params.put("p1", Account.getInstance().getUserId());
                params.put("user", Account.getInstance().getUserName());

                params.put("type", String.valueOf(1));
                params.put("adid", adContent);
                params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapterIndex());

                AdManager.getInstance().reportEvent(getActivity(), 1, params);
            }
        }
    }

    private final void showAudioWindow(JNIMessageStrs jni, Rect itemRect) {
        audioWindow = new AudioWindow(getActivity(), frameLayout, book);
        audioWindow.setListener(new AudioWindow.AudioWindowListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                audioWindow = null;
            }

        });
        audioWindow.show(jni.str1);
    }

    /**
     * Any pending window is closed first so the video window is the only overlay, and the reading
     * pendant is hidden while it shows and restored in onClose.
     */
    private final void showVideoWindow(JNIMessageStrs jni, Rect itemRect) {
        dismissPendingWindow();
        videoWindow = new VideoWindow(getActivity(), book, frameLayout, itemRect);
        videoWindow.setListener(new VideoWindowListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onClose() {
                videoWindow = null;

                if (readWidget != null) {
                    readWidget.showReadingPendantView();
                }
            }

        });
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        videoWindow.show(jni.str1);
    }

    private final void handleMessageAction(JNIMessageStrs jni, Rect itemRect) {
        if (jni != null) {
            String str1 = jni.str1;
            showTaggingPopupWithListener(str1, itemRect, null);
        }
    }

    private final void handleMessageClick(JNIMessageStrs jni, Rect itemRect) {
        String str1 = jni.str1;
        showTaggingPopup(str1, itemRect);
    }

    private final void handleImageClick(JNIMessageStrs jni, Rect itemRect) {
    }

    /**
     * Reuses one Rect so repeated touches do not allocate; it is created on first use.
     */
    private final void setTouchRect(int left, int top, int right, int bottom) {
        if (mHighLightRect == null) {
            mHighLightRect = new Rect();
        }
        mHighLightRect.left = left;
        mHighLightRect.top = top;
        mHighLightRect.right = right;
        mHighLightRect.bottom = bottom;
    }

    /**
     * 强制保持亮屏
     */
    private final void forceScreenOn() {
        // The flag is set before setScreenOn, and the pending screen-off callback is removed so
        // the timer cannot turn the screen off during forced-on reading.
        activity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
    }

    /**
     * Ends auto reading: the scrolling flag is cleared, the screen timeout is restored, the
     * auto-read menu window is closed and the exit is logged.
     */
    private final void stopAutoRead() {
        layoutCore.mIsAutoScrolling = false;

        // 停止自动滚屏后恢复自动灭屏功能
        activity.mForceScreenOn = false;
        activity.restScreenOn();

        APP.showToast(R.string.auto_read_quit);

        mControl.dissmiss(900000001);

        activity.offScreenOn();
        try {
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("tg", String.valueOf(0));
            // Speed is logged as 101 minus the stored value, so a stored 1 is logged as 100 and
            // 100 as 1.
            hashMap.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", hashMap);

        } catch (Exception e) {

        }

        // The navigation bar is closed 300 ms later so the step runs after the menu closes and the
        // screen-on state is restored.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }

        }, 300);
    }

    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    private final void dispatchTtsTouch(JNIMessageStrs jni, int x, int y) {
        ttsController.handleTouch(jni, x, y);
    }

    private final void setBookIdAndPreload(final int bookId) {
        // A book id of 0 keeps the existing id; the preload still runs off the main thread.
        if (0 != bookId) {
            book.getBookItem().mBookID = bookId;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The preload is skipped if the book was cleared or the fragment is closing before
                // the task starts.
                if (book != null && !isFinishing()) {
                    book.preload(false);
                }
            }
        });
    }

    /**
     * Local chapters are appended to the engine when the file exists; otherwise the chapter is
     * downloaded and the engine waits for notifyDownLoadChapFinish.
     */
    private final void openChapter(int bookId, int chapterID) {
        if (isCloudBook()) {
            openSerializedEpubChapter(bookId, chapterID);
        } else {
            String chapPath = PATH.getChapPathName(bookId, chapterID);

            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean appRet = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(appRet);
                // Error code 205 is not reported. If an .error file sits next to the chapter, that
                // path is reported instead.
                if (ReportSwitch.shouldReport(bookPath) && !appRet && error.code != 205) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("book_id", getBookIdString());
                    params.put("bookPath", bookPath);
                    String test_path = chapPath;
                    if (FILE.isExist(test_path + ".error")) {
                        test_path += ".error";
                    }
                    params.put("chapPath", test_path);
                    params.put("scene_reason_code", String.valueOf(error.code));
                    params.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    params.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, params);
                }
            } else {
                // The requested id is kept for mode 3 fee handling, and any running task for the
                // same path is cancelled before starting again.
                pendingChapterId = chapterID;

                EbkDownloader.getInstance().cancelDownload(chapPath);
                String key = EbkDownloader.getInstance().download(bookId, chapterID, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(),
                        key);
            }

        }
    }

    private final void openChapterByScroll(int bookId, int chapterID) {
        LOG.E("LOG", "CHapID:" + chapterID);
        if (isCloudBook()) {
            openSerializedEpubChapter(bookId, chapterID);
        } else {
            String chapPath = PATH.getChapPathName(bookId, chapterID);

            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean appRet = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(appRet);
                if (ReportSwitch.shouldReport(bookPath) && !appRet && error.code != 205) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("book_id", getBookIdString());
                    params.put("bookPath", bookPath);
                    String test_path = chapPath;
                    if (FILE.isExist(test_path + ".error")) {
                        test_path += ".error";
                    }
                    params.put("chapPath", test_path);
                    params.put("scene_reason_code", String.valueOf(error.code));
                    params.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    params.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, params);
                }
            } else {
                // Net type -1 means no connection: the scroll is stopped and the engine is told
                // the chapter failed instead of starting a download.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                } else {
                    pendingChapterId = chapterID;

                    // The book status is set to 1 before download, and the key returned by
                    // download is passed to the dialog so cancel can stop that task.
                    EbkDownloader.getInstance().setBookStatus(bookId, 1);

                    EbkDownloader.getInstance().cancelDownload(chapPath);
                    String key = EbkDownloader.getInstance().download(bookId, chapterID, 0);

                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(),
                            key);
                }
            }

        }
    }

    private final void openChapterByTts(int bookId, int chapterID) {
        LOG.E("LOG", "CHapID:" + chapterID);
        if (isCloudBook()) {
            openSerializedEpubChapter(bookId, chapterID);
        } else {
            String chapPath = PATH.getChapPathName(bookId, chapterID);

            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean appRet = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(appRet);
                if (ReportSwitch.shouldReport(bookPath) && !appRet && error.code != 205) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("book_id", getBookIdString());
                    params.put("bookPath", bookPath);
                    String test_path = chapPath;
                    if (FILE.isExist(test_path + ".error")) {
                        test_path += ".error";
                    }
                    params.put("chapPath", test_path);
                    params.put("scene_reason_code", String.valueOf(error.code));
                    params.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    params.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, params);
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    // With no connection the TTS controller is told the load failed so speech does
                    // not wait for the chapter.
                    ttsController.onChapterLoadFailed();
                } else {
                    pendingChapterId = chapterID;

                    EbkDownloader.getInstance().setBookStatus(bookId, 1);

                    EbkDownloader.getInstance().cancelDownload(chapPath);
                    String key = EbkDownloader.getInstance().download(bookId, chapterID, 0);

                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(),
                            key);
                }
            }

        }
    }

    private void openSerializedEpubChapter(final int bookId, final int chapterId) {

        // Serialized-epub chapter files are numbered from 1 while the engine's chapterId is
        // 0-based, so chapter 0 maps to file 1; every call below passes chapterId + 1 for the same
        // reason.
        String chapPath = PATH.getSerializedEpubChapPathName(bookId, chapterId + 1);
        if (FILE.isExist(chapPath)) {
            // If the book never finished opening, the whole book is reopened instead of adding one
            // chapter to a core that is not ready.
            if (!bookReady) {
                reopenBook();
            } else {
                loadChapterSource = "onSerializedEpubJNITurnChap.isExist";
                notifyDownloadFinished(bookId, chapterId + 1, false);
                reloadChapterHtml(chapterId + 1);
            }
        } else {
            ChapFeeTracer.getInstance().reset();
            ChapFeeTracer.getInstance().append("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookId + ",chapter=" + (chapterId + 1));

            downloadChapId = chapterId + 1;

            ChapPackDownloader
                    .getInstance()
                    .download(bookId,
                            chapterId + 1,
                            new ChapPackDownloadCallback() {

                                @Override
                                public void onTaskFinish(ObservableTask observable,
                                              boolean taskFinish, Object data) {

                                    // Runs for both outcomes, so the in-flight marker and progress
                                    // dialog are always cleared.
                                    downloadChapId = -1;
                                    APP.hideProgressDialog();

                                    boolean success = taskFinish;
                                    if (taskFinish) {
                                        String chapPath = PATH.getSerializedEpubChapPathName(bookId, chapterId + 1);
                                        // A finished task is counted as a success only if the
                                        // chapter file is now on disk.
                                        success = FILE.isExist(chapPath);
                                        if (success) {
                                            if (!bookReady) {
                                                reopenBook();
                                            } else {
                                                loadChapterSource = "onSerializedEpubJNITurnChap.chapFee";
                                                notifyDownloadFinished(bookId, chapterId + 1, false);
                                                reloadChapterHtml(chapterId + 1);
                                            }
                                        }

                                    }

                                    if (!success) {

                                        // A failure before the book is ready ends the reader. The
                                        // error is reported once, and hasReportedError stops the
                                        // report after a user cancel.
                                        if (!bookReady) {
                                            if (!hasReportedError) {
                                                String detailMsg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
                                                if (!taskFinish) {
                                                    detailMsg += ", data=" + (null == data ? "null" : data.toString());
                                                }
                                                failOpenWithDetail(9, null, detailMsg + "::");
                                            }
                                            finish();
                                        } else {

                                            APP.showToast(getResources()
                                                    .getString(
                                                            R.string.chapter_accept_fail));

                                            layoutCore.onStopAutoScroll();
                                            layoutCore.notifyDownLoadChapFinish(false);
                                        }


                                        // The chapter list in an open menu is refreshed so it does
                                        // not show the failed chapter as loaded.
                                        if (readMenuBar != null && readMenuBar.isShown()) {
                                            readMenuBar.refreshChapUI();
                                        }

                                    }
                                }
                            }, false);

            showProgressDialog(
                    AppConstants.CHAP_LOADING_MESSAGE,
                    new ChapPackDownloader.ChapterFeeCancelListener() {

                        @Override
                        public void onCancel(Object obj) {
                            // A user cancel is marked as already reported so the download callback
                            // does not send an open failure for it.
                            hasReportedError = true;
                            super.onCancel(obj);
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                            downloadChapId = -1;
                        }
                    }, null);
        }
    }

    public final void setReadChapter(int chapterId) {
        book.setReadChapter(chapterId);
    }

    /**
     * Both open paths go through the DRM-token opener and differ only in whether the page turn is
     * animated.
     */
    private final void openChapterNoAnim(int bookId, int chapterIndex) {
        openBookWithDrmToken(bookId, chapterIndex, false);
    }

    private final void openChapterWithAnim(int bookId, int chapterIndex) {
        openBookWithDrmToken(bookId, chapterIndex, true);
    }

    private final void openBookWithDrmToken(final int bookId, final int chapterId, final boolean isLoadInLast)
    {
        if (bookReady)
        {
            // Reset per request; the cancel listener sets it so that a user cancel suppresses the
            // error report further down.
            hasReportedError = false;
            showProgressDialog(getResources().getString(com.vellelor.iReader.shiguang.R.string.opening_tip), new ChapPackDownloader.ChapterFeeCancelListener()
            {
                @Override
                public void onCancel(Object ob)
                {
                    // 用户取消后不再上报错误
                    hasReportedError = true;
                    super.onCancel(ob);
                }
            }, null);
        }
        book.getBookItem().mBookID = bookId;

        if (Device.getNetType() == -1)
        {
            hideProgressDialog();
            finishWithFailCode(6);
            getHandler().sendEmptyMessage(405);
        } else
        {
            // For cloud books a repeat request for the same chapter that already got a token means
            // the token did not help, so the open is failed instead of looping; other books use
            // isDrmTokenLoaded as the same one-shot guard.
            boolean isLoadInLastTime = (isCloudBook() ? lastChapIndex == chapterId : isDrmTokenLoaded);
            if (isLoadInLastTime)
            {
                hideProgressDialog();
                finishWithFailCode(8);
                getHandler().sendEmptyMessage(405);

                if (ReportSwitch.shouldReport(this.bookPath))
                {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("book_id", String.valueOf(bookId));
                    map.put("bookPath", this.bookPath);

                    ZLError e = null;
                    if (isCloudBook())
                    {
                        e = layoutCore.getLastError();
                        map.put("serialized_epub_mark", String.valueOf(1));
                        map.put("chapter_id", String.valueOf(chapterId));
                    } else
                    {
                        e = layoutCore.getOpenError();
                    }
                    if (e != null)
                    {
                        map.put("scene_reason_code", String.valueOf(e.code));
                        String msg = e.toString();
                        if (isCloudBook())
                        {
                            String getLastError = (e == null ? "" : e.toString());
                            String getOpenError = (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
                            msg = "getLastError=" + getLastError + " ; getOpenError=" + getOpenError + " ; " + this.chapterToken;
                        }
                        map.put("error_msg", msg);
                    }
                    map.put("scene_reason", String.valueOf(3));
                    map.put("isOpenBook", this.bookReady ? "0" : "1");
                    // Same routing as the token path: fee tracer when the book is already open,
                    // open-book report otherwise.
                    if (this.bookReady)
                    {
                        ChapFeeTracer.getInstance().report(map);
                    } else
                    {
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else
            {
                ChapFeeTracer.getInstance().append(
                        "chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);

                ChapterTokenProvider rchapterTask = new ChapterTokenProvider(
                        bookId, chapterId, isLoadInLast
                );
                ChapPackTaskManager.getInstance().addTask(rchapterTask, new ChapPackDownloadCallback()
                {
                    @Override
                    public void onTaskFinish(ObservableTask observable, boolean taskFinish, Object data)
                    {
                        hideProgressDialog();

                        if (taskFinish)
                        {
                            try
                            {
                                if (isCloudBook())
                                {
                                    // Recording the chapter here is what lets the next request for
                                    // the same chapter be treated as a failed retry rather than
                                    // fetched again.
                                    lastChapIndex = chapterId;

                                    if (bookReady)
                                    {
                                        chapterToken = "onJNIEventDRMTokenInner,chapterId=" + chapterId;

                                        notifyDownloadFinished(bookId, chapterId, true);

                                    } else
                                    {
                                        onBookOpened(chapterId);
                                    }
                                } else
                                {
                                    // Marks that a token was already fetched once, so a second
                                    // token request for a non-cloud book fails instead of
                                    // repeating.
                                    isDrmTokenLoaded = true;

                                    getHandler().sendEmptyMessage(410);
                                }

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                getHandler().sendEmptyMessage(405);
                            }

                        } else
                        {
                            if (data instanceof DrmResultInfo)
                            {
                                DrmResultInfo drmResultInfo = (DrmResultInfo) data;
                                // Code 20708 goes to handleDrmErrorNeedBuy instead of the generic failure
                                // path and report.
                                if (20708 == drmResultInfo.code)
                                {
                                    handleDrmErrorNeedBuy(drmResultInfo);
                                } else
                                {
                                    failOpenWithMessage(drmResultInfo.code, drmResultInfo.msg);

                                    getHandler().sendEmptyMessage(405);

                                    // A user cancel and the codes -9527, 20706, 20707 and 20704
                                    // are not reported.
                                    if (!hasReportedError &&
                                            ReportSwitch.shouldReport(bookPath)
                                            && drmResultInfo.code != -9527
                                            && drmResultInfo.code != 20706
                                            && drmResultInfo.code != 20707
                                            && drmResultInfo.code != 20704
                                            )
                                    {
                                        // 错误信息上报
                                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                                        map.put("book_id", getBookIdString());

                                        if (isCloudBook())
                                        {
                                            map.put("serialized_epub_mark", String.valueOf(1));
                                            map.put("chapter_id", String.valueOf(chapterId));
                                        }

                                        map.put("bookPath", bookPath);

                                        map.put("scene_reason_code", String.valueOf(drmResultInfo.code));
                                        map.put("error_msg", drmResultInfo.msg);
                                        map.put("scene_reason", String.valueOf(2));

                                        map.put("isOpenBook", bookReady ? "0" : "1");

                                        // 书籍已打开时，转到费用错误上报
                                        if (bookReady)
                                        {
                                            ChapFeeTracer.getInstance().report(map);
                                        } else
                                        {
                                            ReportManager.report(ReportField.OPEN_BOOK, map);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies the DRM time: the given timestamp first, then the phone clock in seconds if that is
     * empty or rejected. Returns true when either call returns 0; on failure it fails the open
     * with code 7, sends 406 and reports.
     */
    private boolean checkDrmTimeStamp(String timStamp, String msg)
    {
        String errInfo = "";
        int resultCode = -1;
        // 1 时间戳设置
        if (!StringUtil.isEmpty(timStamp))
        {
            resultCode = core.setMemTime(timStamp);
            if (resultCode != 0)
            {
                errInfo += "setMemTime=" + resultCode + ",timeStamp=" + timStamp;
            }
        }
        // 2 设置失败时，尝试使用手机系统时间
        if (resultCode != 0)
        {
            long curtTime = System.currentTimeMillis() / 1000;
            resultCode = core.setPhoneCurtTime(curtTime);
            if (resultCode != 0)
            {
                errInfo += " ; setPhoneCurtTime=" + resultCode + ",curTime=" + curtTime;
            }
        }
        // 3 任一设置成功则校验通过，否则报错
        if (resultCode == 0)
        {
            if (isCloudBook())
            {
                // An already open cloud book needs no reopen; only the first open is retried.
                if (!bookReady)
                {
                    reopenBook();
                }

            } else
            {
                getHandler().sendEmptyMessage(410);
            }

        } else
        {
            finishWithFailCode(7);

            getHandler().sendEmptyMessage(406);

            // The stored service time is added to the report to help compare it with the values
            // that failed.
            errInfo += " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + msg;

            // 错误信息上报
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("book_id", getBookIdString());
            map.put("bookPath", this.bookPath);

            map.put("error_msg", errInfo);
            map.put("scene_reason", String.valueOf(8));
            map.put("isOpenBook", this.bookReady  ? "0" : "1");
            // 如果 书籍已经打开了，错误 转化到 费用错误上报
            if (this.bookReady)
            {
                ChapFeeTracer.getInstance().report(map);

            } else
            {
                ReportManager.report(ReportField.OPEN_BOOK, map);

            }
        }
        return resultCode == 0;
    }

    private final void syncDrmTimeStamp()
    {
        LOG.E("LOG", "down DRM TimeStamp");
        // Without a network the phone clock is the only source, so the check runs with no
        // timestamp.
        if (Device.getNetType() == -1)
        {
            checkDrmTimeStamp(null, "NET_TYPE_INVALID=true");
        } else
        {
            if (mDrmTimeStampSynced)
            {
                finishWithFailCode(7);

                getHandler().sendEmptyMessage(406);
            } else
            {
                DRMHelper mHelper = new DRMHelper();
                mHelper.setCallback(new DRMTimeStampCallback()
                {
                    @Override
                    public void onError(final String msg)
                    {
                        // DRM callbacks may arrive off the main thread; the check touches views
                        // and the handler, so it is posted to the UI thread.
                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // An empty error message makes no check at all, so nothing is
                                // reported and no failure message is sent.
                                if (!TextUtils.isEmpty(msg))
                                {
                                    // The message is cut to 500 characters to keep the report
                                    // small.
                                    checkDrmTimeStamp(null, "onError=" + (msg.length() > 500 ? msg.substring(0, 500) : msg));
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete(final String ts)
                    {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mDrmTimeStampSynced = checkDrmTimeStamp(ts, "onComplete");
                            }
                        });
                    }
                });
                mHelper.requestTimeStamp();
            }
        }
    }

    private final void onHighLightClick(int styleId)
    {

        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(styleId);
        // The menu is shown only when both the stored highlight and its on-screen rect are known.
        if ((bookHighLight != null) && (mHighLightRect != null))
        {
            TwoPointF tPointF = new TwoPointF();
            tPointF.mPoint1 = new PointF(mHighLightRect.left, mHighLightRect.top);
            tPointF.mPoint2 = new PointF(mHighLightRect.right, mHighLightRect.bottom);
            showHighlightMenu(tPointF, true, true);
        }
    }


    private final void showHighLightAt(int actionId, int markType, int chapterId, Rect actionRect)
    {
        showIdeaPopup(actionRect, true, actionId, chapterId, markType);
    }

    private final void showHighLightView()
    {
        // Cleared so the new view starts with no highlight selected.
        bookHighLight = null;
        viewHighLight = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter,
                layoutCore, true, bookView.getMeasuredWidth(),
                bookView.getMeasuredHeight());
        ViewGroup parent = (ViewGroup) bookView.getParent();
        // -1, -1 is MATCH_PARENT, so the overlay covers the whole parent of bookView.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-1, -1);
        if (parent != null)
        {
            parent.addView(viewHighLight, lp);
            viewHighLight.invalidate();
        }
    }

    private final void hideHighLightView()
    {
        if (viewHighLight != null)
        {
            ViewGroup parent = (ViewGroup) viewHighLight.getParent();
            if (parent != null)
            {
                parent.removeView(viewHighLight);
            }
            mControl.dissmiss(900000003);
        }
        // Cleared even when there was no view, so a later call is harmless.
        viewHighLight = null;
    }

    private final void logVisibilityChange(boolean visible)
    {
        LOG.E("LOG", "setVisibility:" + visible);
    }

    private final void incrementScrollLongCount()
    {
        int scrollLongTip = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0);

        // The count stops being stored after it reaches 3, so the stored value never goes above 3.
        if (++scrollLongTip <= 3)
        {
            SPHelperTemp.getInstance().setInt("SCROLL_LONG", scrollLongTip);
        }
    }

    private final void onLayoutFinished()
    {
        layoutCore.onRefreshInfobar();

        if (book.needCheckFont())
        {
            String[] _faces = layoutCore.getUnSupportFonts();
            // Name fixing runs before the null check, so the array is passed on as is, even when
            // null.
            TypefaceManager.getInstance().fixZYFontName(_faces);
            if (_faces != null)
            {
                for (int i = 0; i < _faces.length; i++)
                {
                    LOG.E("LOG", "unsp font:" + _faces[i]);
                }
            }

            showLostFontsTip(_faces);
        }
        if (mDividePageCallback != null)
        {
            mDividePageCallback.onEnd();
        }
    }

    private final void onLayoutStarted()
    {
        if (mDividePageCallback != null)
        {
            mDividePageCallback.onStart();
        }
    }

    private final void onLayoutProgress(int percent)
    {
        if (mDividePageCallback != null)
        {
            mDividePageCallback.onChange(percent);
        }
    }

    /**
     * 广告刷新
     */
    private void countAdRefresh()
    {
        mPageCount++;

        if (random == null)
        {
            random = new Random();
        }

        // 每翻 3~8 页刷新一次广告
        if (mPageCount >= random.nextInt(6) + 3)
        {
            mPageCount = 0;
            if (mBannerAd != null)
            {
                mBannerAd.loadAd();
            }
        }
    }

    private final void onPageNavigated(boolean isLastPage)
    {
        countAdRefresh();
        // Once a last page has been seen the flag stays set.
        isChapPackShown |= isLastPage;
        if (mNavigationCallback != null)
        {
            mNavigationCallback.onNavigationSuccess();
        }

        if (ttsController.isActive())
        {
            ttsController.onPageChange();
        }
        if (galleryManager != null)
        {
            galleryManager.onPageChanged();
        }

        if (book instanceof SerializedEpubBook)
        {
            ((SerializedEpubBook) book).onPageChanged();
        }

        // The core chapter index is 0-based and currentChapterId is 1-based, hence the + 1; for
        // example core index 4 is chapter 5.
        if (currentChapterId != layoutCore.getChapIndexCur() + 1)
        {
            countChapterAds();

            currentChapterId = layoutCore.getChapIndexCur() + 1;

            ideaManager.loadIdeas(currentChapterId, actionObserver);

            if (readWidget != null)
            {
                readWidget.refresh(getChapterIndex());
            }
        }
        int dbIndex = book.getChapterIndex();
        if (lastChapterId != dbIndex)
        {
            // lastChapIndex is the 1-based chapter whose token was fetched; once reading leaves
            // that chapter it is reset to -1 so a later request for it is not taken as a failed
            // retry.
            if (lastChapIndex > -1)
            {
                if (lastChapIndex != dbIndex + 1)
                {
                    lastChapIndex = -1;
                }
            }

            lastChapterId = dbIndex;
            setReadChapter(lastChapterId);
        }

        // Chapter changes while TTS is playing are counted by the stats task instead of the
        // reading task.
        if (ttsController != null && ttsController.isPlaying())
        {
            bookStatsTask.onChapterChange(String.valueOf(getCurrentChapterId()));
        } else
        {
            bookTask.onChapterChange(String.valueOf(getCurrentChapterId()));
        }

        //对于章节插页的处理
        if (layoutCore.isHtmlFeePageCur())
        {
            Map<String, String> data = new ArrayMap<>();
            data.put("page_type", "reading");
            data.put("page_name", String.valueOf(book.getBookItem().mName));
            data.put("page_key", String.valueOf(book.getBookItem().mBookID));
            data.put("cli_res_type", "show");
            data.put("block_type", "inset_page");
            data.put("block_name", "章节插页");
            BEvent.showEvent(data, true, null);
        }

        if (mPresenter != null && chapterEndAdView != null)
        {
            mPresenter.onAdViewShow(chapterEndAdView);
        }
    }

    private void countChapterAds()
    {
        mAdChapterCounter++;
        // One view-content event is logged for every 10 chapter changes, then the counter starts
        // again.
        if (mAdChapterCounter >= 10)
        {
            mAdChapterCounter = 0;
            GdtActionTracker.logViewContent();
        }
    }

    /**
     * Builds and shows the highlight menu anchored at pos. When enableFocus is set, closing the
     * menu clears the selection picture and leaves highlight mode.
     */
    private final void showHighlightMenu(final TwoPointF pos,
                                         final boolean enableFocus,
                                         boolean isClick) {
        // 获取界面完整宽高
        int width = bookView.getMeasuredWidth();
        int height = bookView.getMeasuredHeight();

        final int space = Util.dipToPixel(getActivity()
                .getApplicationContext(), 10);

        int menuHeight = Util.dipToPixel(getActivity()
                .getApplicationContext(), 60);

        int arrowHeight = Util.dipToPixel(getActivity()
                .getApplicationContext(), 5);

        // draw path left offset
        float pathOffsetX = Util.dipToPixel(getActivity()
                .getApplicationContext(), 5);

        // Anchor y is the selection's first point plus half the menu height. The division is
        // integer dip-to-pixel arithmetic.
        float y = pos.mPoint1.y + menuHeight / 2;

        int menuWidth;
        // The menu is at most 350 dp wide. On narrower views it is the view width less 10 dp, and
        // insets are then subtracted from both sides.
        if (Util.dipToPixel(getActivity().getApplicationContext(), 350) > width) {
            menuWidth = width - space;
        } else {
            menuWidth = Util.dipToPixel(getActivity().getApplicationContext(), 350);
        }
        menuWidth -= DeviceFlags.getScreenInsets()[0] * 2;


        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("tg", isClick ? "1" : "0");
        BEvent.event("ps_menu", params);

        final WindowReadHighlight win = new WindowReadHighlight(getActivity().getApplicationContext(),
                pos,
                (int) pathOffsetX,
                (int) y,
                menuWidth,
                menuHeight,
                0);
        win.noPaddingTop = true;
        win.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        int paintColor;

        // The eraser shows when editing an existing highlight or when the selection overlaps one.
        // Without an existing highlight, the colour comes from the saved preference.
        if (bookHighLight != null) {
            win.setShowRubber(true);
            paintColor = bookHighLight.color;
        } else if (layoutCore.isHighlightOverlap(0) ||
                layoutCore.isHighlightOverlap(1)) {
            win.setShowRubber(true);
            paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
        } else {
            paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }
        win.setPaintColor(paintColor);
        if (enableFocus) {
            win.enableFocus();
        } else {
            win.disableFocus();
        }
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                if (windowId == win.getId()) {
                    if (enableFocus) {
                        highLighter.clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (null != guideHelper) {
                        // Guide step 9527 is dismissed together with this menu.
                        if (guideHelper.getCurrentStep() == 9527) {
                            guideHelper.dismiss();
                        }
                    }
                }
            }
        });
        // The colour is captured here, when the menu opens, so style 11 applies the colour chosen
        // at that moment.
        final int finalPaintColor = paintColor;

        win.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int style) {
                switch (style) {
                    case 0:
                        highlightWithDefaultColor();

                        break;
                    case 1:
                        setHighlightColor(-36352);
                        break;
                    case 2:
                        setHighlightColor(-11093194);
                        break;
                    case 3:
                        setHighlightColor(-12408335);
                        break;
                    case 4:
                        setHighlightColor(-6004769);
                        break;
                    case 5:
                        BEvent.event("ps_delete");
                        deleteHighlight();
                        ArrayMap<String, String> delete = new ArrayMap<>();
                        delete.put("bid", getBookIdString());
                        delete.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_cachuhuaxian", delete);
                        break;
                    case 6:
                        showIdeaDialog();
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("way", "0");
                        BEvent.event("ps_note", map);

                        break;
                    case 7:
                        BEvent.event("ps_copy");
                        copyContent();
                        break;
                    case 8:
                        BEvent.event("ps_error_correct");
                        showErrorReportDialog();
                        break;
                    case 9:
                        String summary;
                        String remark = "";
                        int noteType = -1;
                        if (bookHighLight != null) {
                            summary = bookHighLight.summary;
                            noteType = bookHighLight.mIdea.noteType;
                            remark = bookHighLight.remark;
                        } else {
                            summary = layoutCore.getHighlightContent(-1, 0);
                        }

                        // The summary goes through core.convertStrFanJian before sharing when the
                        // read config's mLanguage flag is set.
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            summary = core.convertStrFanJian(summary, 1);
                        }
                        shareNote(summary, remark, noteType);
                        break;
                    case 10:
                        // 字典
                        if (WindowReadHighlight.mInstallDictStatus == 3
                                || WindowReadHighlight.mInstallDictStatus == 2) {
                            showDictUpdateDialog();

                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {
                            openDictPlugin();
                        }
                        clearSelection();

                        double pluginNewestVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
                        SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) pluginNewestVersion);
                        BEvent.event("dict");
                        break;
                    case 11:
                        applyHighlightColor(finalPaintColor, false);
                        ArrayMap<String, String> map1 = new ArrayMap<String, String>();
                        map1.put("bid", getBookIdString());
                        map1.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_huaxian", map1);
                        break;
                    default:
                        break;
                }
            }
        });
        // The same summary as style 9, but captured once for the dictionary lookups. It is not
        // language-converted.
        final String summary;
        if (bookHighLight != null) {
            summary = bookHighLight.summary;
        } else {
            summary = layoutCore.getHighlightContent(-1, 0);
        }
        win.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tagged views trigger a lookup. The tag is parsed as an int, so a
                // non-numeric tag throws.
                if (v.getTag() == null) {
                    return;
                }
                String keyword = summary;
                if (summary == null) {
                    keyword = "";
                }
                String url = null;
                int type = Integer.parseInt(v.getTag() + "");
                // Type 5 uses the Youdao URL when the dict plugin reports plugin info and falls
                // back to Baike otherwise. Any other type leaves url null.
                if (type == 5) {
                    if (dictPlugin != null && dictPlugin.getPluginInfo() != null) {
                        BEvent.event("youdao_inquiry");
                        url = DictPlugin.buildYoudaoUrl(keyword);
                    } else {
                        BEvent.event("baike_inquiry");
                        url = DictWrapper.generateBaikeSearchUrl(keyword);
                    }
                } else if (type == 4) {
                    //金山词霸
                    url = DictWrapper.generateIcibaSearchUrl(keyword);
                } else if (type == 3) {
                    BEvent.event("baike_inquiry");
                    url = DictWrapper.generateBaikeSearchUrl(keyword);
                }
                UrlOpener.openUrl(getActivity(), url);
                Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
            }
        });

        // The menu is shown before setDictText and setParams run, so those calls update an
        // already-shown window.
        mControl.show(900000003, win);

        if (isDictInstalled() || isDict2Installed()) {
            String keyword = summary;
            //字典小写开头
            try {
                // Catching Throwable covers a null summary, in which case the keyword stays null.
                keyword = keyword.toLowerCase();
            } catch (Throwable e) {
            }

            //字典
            win.setDictText(keyword, dictPlugin != null ? dictPlugin.getPluginInfo() : null);
        }

        win.setParams((int) pathOffsetX,
                (int) y,
                menuWidth,
                menuHeight,
                pos,
                width,
                height,
                0,
                arrowHeight,
                space);

    }

    public void showDictUpdateDialog() {
        String title = getString(R.string.ask_tital);
        String message = getString(R.string.dict_dlg_has_update_message);
        APP.showDialog_custom(title, message, R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int iaActionType, Object data) {
                        // Action type 11 is the confirm button, which starts the dictionary
                        // plugin.
                        if (iaActionType == 11) {
                            Plugin.startPluginDICT(getActivity());
                        }
                    }
                }, true, null);

    }

    //手动打开内置插件
    private void openDictPlugin() {

        String filename = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        FileDownload sameWork = FileDownloadManager.getInstance().getTask(filename);
        boolean isInDownload = sameWork != null;
        // If a download of plugin_dict2 is already in progress, the plugin is started directly
        // without the install prompt.
        if (isInDownload) {
            Plugin.startPluginDICT(getActivity());
        } else {
            String title = getString(R.string.dict_dlg_restmind_title);
            String message = getString(R.string.dict_dlg_notinstall_message);
            APP.showDialog_custom(title, message, R.array.alert_btn_tip_install_dict,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int iaActionType, Object data) {
                            if (iaActionType == 11) {
                                BEvent.event("instal_dict");
                                Plugin.startPluginDICT(getActivity());
                            }
                        }
                    }, true, null);
        }
    }

    @TargetApi(11)
    private float getViewTranslation(View view, boolean on_x_axis) {
        return on_x_axis ? view.getTranslationX() : view.getTranslationY();
    }

    /**
     * Shows a tagging popup whose size is known only after the content loads. It is measured
     * off-screen first, then re-parented into a WindowSite anchored to rect.
     */
    private final void showTaggingPopup(String pContent, final Rect rect) {
        final int marginToBorder = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int paddingtolink = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        final int width = DeviceInfor.DisplayWidth(getActivity());
        final int maxWidth = width - (marginToBorder << 2);

        final TaggingViewExtended taggingView = new TaggingViewExtended(getActivity(), pContent, maxWidth, marginToBorder, paddingtolink);
        taggingView.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener() {
            @Override
            public void onClickLink(String pLink) {
                mControl.dissmiss(900000002);
                feeJumper.handleLink(getActivity(), book, pLink);
            }
        });
        // reading mesaure width
        taggingView.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoad(int contentWidth, int contentHeight) {
                ((ViewGroup) taggingView.getParent()).removeView(taggingView);
                taggingView.setVisibility(View.VISIBLE);
                // Cap the measured width so the popup never exceeds the width it was laid out for:
                // display width minus four margins.
                if (contentWidth > maxWidth)
                    contentWidth = maxWidth;
                int dy = 1, yy;
                final int deviceWidth = bookView.getMeasuredWidth();
                final int deviceHeight = bookView.getMeasuredHeight();

                final TaggingLayout layout = new TaggingLayout(getActivity());

                int drawerWidth = contentWidth + marginToBorder * 2;
                int drawerHeight = contentHeight + paddingtolink * 2 + layout.getTriangleHeight();

                int drawerRealWidth = drawerWidth;
                int drawerRealHeight = drawerHeight;

                // Y position
                int xx = rect.left + (rect.right - rect.left) / 2 - drawerWidth / 2;
                int yOffest = 5;
                // Default placement is above the rect, leaving a 5 px gap. A negative value means
                // the popup would start off the top of the view.
                int yy0 = rect.top - drawerHeight - yOffest;
                final int triWidth = layout.getTriangleWidth();
                // Horizontal clamp: centre the popup on the rect, then pull it back inside the
                // view with marginToBorder of spacing. For example, rect centre 40, drawerWidth
                // 200 gives xx = -60, which becomes marginToBorder.
                if (xx < 0) {
                    xx = marginToBorder;
                } else if (xx + drawerWidth > deviceWidth) {
                    xx = deviceWidth - drawerWidth - marginToBorder;
                }
                // Triangle position
                yy = rect.left + (rect.right - rect.left) / 2 - (triWidth / 2 + xx);
                layout.setTriangle(yy, true);

                // Not enough room above the rect: the popup flips to whichever side has more
                // space, and its height is clipped to that space so the scroll view can scroll the
                // rest.
                if (yy0 < 0) {
                    final int mm0 = rect.top - yOffest;
                    final int mm1 = deviceHeight - rect.bottom - yOffest;
                    if (mm0 < mm1) {
                        yy0 = rect.bottom;
                        // dy 0 marks a popup shown below the rect, and the triangle flips to point
                        // upward. dy 1, the default, means above.
                        dy = 0;
                        layout.setTriangle(yy, false);
                        if (mm1 > drawerHeight) {
                            drawerRealHeight = drawerHeight;
                        } else {
                            drawerRealHeight = mm1;
                        }
                    } else {
                        if (mm0 > drawerHeight) {
                            drawerRealHeight = drawerHeight;
                        } else {
                            drawerRealHeight = mm0;
                        }
                        // Above-placement with a clipped height: the bottom edge sits on rect.top,
                        // with no 5 px gap here.
                        yy0 = rect.top - drawerRealHeight;
                    }
                }
                ScrollView scollView = new ScrollView(getActivity());
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                scollView.setLayoutParams(params);
                scollView.addView(taggingView);
                scollView.setVerticalScrollBarEnabled(false);

                layout.addView(scollView);

                layout.setBackgroundColor(0);
                layout.setPadding(marginToBorder, paddingtolink, marginToBorder, paddingtolink);
                WindowSite win = new WindowSite(getActivity().getApplicationContext(), xx, yy0, drawerRealWidth, drawerRealHeight);
                // Pivot as a fraction of the popup width, taken from the rect centre. It can fall
                // outside 0..1 when the popup was clamped to an edge.
                float xp = (rect.left + (rect.right - rect.left) / 2 - xx) * 1F / drawerWidth;
                win.setWindowPivotY(dy, xp);

                win.setBodyView(layout);
                mControl.show(900000002, win);
            }
        });
        // This test is always true. Only the window check has any effect, and the popup shows only
        // once onLoad fires after the view is attached.
        if (this != null && getActivity().getWindow() != null) {
            getActivity().addContentView(taggingView, new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Attached but invisible so that load() can lay it out and report its size without
        // flashing on screen.
        taggingView.setVisibility(View.INVISIBLE);

        taggingView.load();
    }

    /**
     * Same placement rules as showTaggingPopup, but TaggingView knows its size at construction, so
     * the window is built at once. A null clickListener leaves the content without a click
     * handler.
     */
    private final void showTaggingPopupWithListener(String pContent, final Rect rect, View.OnClickListener clickListener) {
        final int deviceWidth = bookView.getMeasuredWidth();
        final int deviceHeight = bookView.getMeasuredHeight();

        final int marginToBorder = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int paddingtolink = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        final int width = DeviceInfor.DisplayWidth(getActivity());
        final int maxWidth = width - (marginToBorder << 2);

        final TaggingLayout layout = new TaggingLayout(getActivity());
        final TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), pContent, maxWidth);

        int drawerWidth = taggingView.mWidth + marginToBorder * 2;
        int drawerHeight = taggingView.mHeight + paddingtolink * 2 + layout.getTriangleHeight();

        int drawerRealWidth = drawerWidth;
        int drawerRealHeight = drawerHeight;

        // Y position
        int dy = 1, yy;
        int xx = rect.left + (rect.right - rect.left) / 2 - drawerWidth / 2;
        int yOffest = 5;
        int yy0 = rect.top - drawerHeight - yOffest;
        final int triWidth = layout.getTriangleWidth();
        if (xx < 0) {
            xx = marginToBorder;
        } else if (xx + drawerWidth > deviceWidth) {
            xx = deviceWidth - drawerWidth - marginToBorder;
        }

        // Triangle position
        yy = rect.left + (rect.right - rect.left) / 2 - (triWidth / 2 + xx);
        layout.setTriangle(yy, true);

        // Vertical flip and clip, as in showTaggingPopup: the popup goes on the larger side of the
        // rect, and its height is limited to the space there.
        if (yy0 < 0) {
            final int mm0 = rect.top - yOffest;
            final int mm1 = deviceHeight - rect.bottom - yOffest;
            if (mm0 < mm1) {
                yy0 = rect.bottom;
                dy = 0;
                layout.setTriangle(yy, false);
                if (mm1 > drawerHeight) {
                    drawerRealHeight = drawerHeight;
                } else {
                    drawerRealHeight = mm1;
                }
            } else {
                if (mm0 > drawerHeight) {
                    drawerRealHeight = drawerHeight;
                } else {
                    drawerRealHeight = mm0;
                }

                yy0 = rect.top - drawerRealHeight;
            }

        }

        ScrollView scollView = new ScrollView(getActivity());
        // Unlike the measured variant, the scroll view here always takes maxWidth, not the content
        // width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        scollView.setLayoutParams(params);
        scollView.addView(taggingView);
        scollView.setVerticalScrollBarEnabled(false);

        layout.addView(scollView);

        layout.setBackgroundColor(0);
        layout.setPadding(marginToBorder, paddingtolink, marginToBorder, paddingtolink);

        if (clickListener != null) {
            taggingView.setOnClickListener(clickListener);
        }

        WindowSite win = new WindowSite(getActivity().getApplicationContext(), xx, yy0, drawerRealWidth, drawerRealHeight);
        float xp = (rect.left + (rect.right - rect.left) / 2 - xx) * 1F / drawerWidth;
        win.setWindowPivotY(dy, xp);

        win.setBodyView(layout);
        mControl.show(900000002, win);
    }

    /**
     * Builds and shows the idea popup, anchored to actionRect. When isFromParagraphClick is true,
     * it shows ideas for one mark (markType 1 is a highlight keyed by actionId, and -3 is a
     * paragraph whose id is actionId). Otherwise it shows the ideas for the visible page. It
     * returns without showing anything when the computed count is 0.
     */
    private final void showIdeaPopup(final Rect actionRect, final boolean isFromParagraphClick,
                               final int actionId, final int chapterId, final int markType) {
        readMode = 1;
        int ideaCount;
        final ArrayList<IdeaItem> poplistItems;
        if (isFromParagraphClick) {
            if (markType == 1) { // 高亮类型
                final BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                // A missing highlight is looked up with group id -1.0 rather than aborting, so
                // that IdeaManager decides what such a mark yields.
                double groupId = highLight == null ? -1.0 : highLight.getGroupId();
                ideaCount = ideaManager.getParagraphIdeaCount(chapterId, groupId, highLight);
                poplistItems = ideaManager.getParagraphIdeaList(chapterId, groupId, highLight);
            } else if (markType == -3) {
                // A filtered paragraph is treated exactly like one with no ideas, so the popup is
                // not shown.
                if (!ideaManager.isIdeaFiltered(chapterId, actionId)) {
                    ideaCount = ideaManager.getParagraphIdeaCount(chapterId, actionId, null);
                    poplistItems = ideaManager.getParagraphIdeaList(chapterId, actionId, null);
                } else {
                    ideaCount = 0;
                    poplistItems = null;
                }
            } else {
                ideaCount = 0;
                poplistItems = null;
            }
        } else if (ideaManager != null) {
            // The layout core returns 0-based chapter indexes, while IdeaManager is queried with
            // chapter ids that are one higher.
            int chapterIdMin = layoutCore.getPageMinChapterIndex() + 1;
            int chapterIdMax = layoutCore.getPageMaxChapterIndex() + 1;
            float percentInChapterMin = layoutCore.getPageMinPercentInChapter();
            float percentInChapterMax = layoutCore.getPageMaxPercentInChapter();
            // When the page spans two chapters, the range is taken from the start percent to the
            // end of the first chapter, so ideas of the second chapter are not counted here.
            if (chapterIdMax != chapterIdMin) {
                percentInChapterMax = 1.0f;
            }
            // The page count is only queried when the bottom info bar or the book's idea count is
            // enabled. Otherwise it is 0 and the method returns early, even if the list itself has
            // items.
            ideaCount = (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isIdeaCountEnabled())
                    ? ideaManager.getPageIdeaCount(chapterIdMin, percentInChapterMin, percentInChapterMax) : 0;
            poplistItems = ideaManager.getPageIdeaList(chapterIdMin, percentInChapterMin, percentInChapterMax);
        } else {
            ideaCount = 0;
            poplistItems = null;
        }
        // Nothing is shown for an empty count. The later code may lower ideaCount below its value
        // here, but never raises it.
        if (ideaCount == 0) {
            return;
        }
        final int listCount = poplistItems == null ? 0 : poplistItems.size();

        float pivotY = 1.0f;
        int winTop;

        int heightAndroid = bookView.getMeasuredHeight();
        // The side margin includes the first screen inset, so the popup stays clear of it. The
        // popup is centred with this margin on both sides.
        int margin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + DeviceFlags.getScreenInsets()[0];
        int marginUpAndDown = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);

        final int finalWindowWidth = bookView.getMeasuredWidth() - margin * 2;
        int defaultOpenHeight = Util.dipToPixel(getActivity(), 54);
        int showMoreHeight = Util.dipToPixel(getActivity(), 50);
        int headViewHeight = Util.dipToPixel(getActivity(), 24);
        // Kept at 0. Every layout term that adds or subtracts it is therefore unaffected today.
        final int devideViewHeight = 0;

        final boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;


        final IdeaListView mListView = new IdeaListView(getActivity());
        final View footView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
        mListView.setId(R.id.idea_dialog_listView);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0));
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.addFooterView(footView);
        final IdeaListAdapter mIdeaAdapter = new IdeaListAdapter(poplistItems, isNight, isFromParagraphClick);
        mListView.setAdapter(mIdeaAdapter);
        boolean isShowUpdateAnim = false;

        // The loading footer is only shown when there are items already. An empty list instead
        // shows the centre loading text further down.
        if (listCount > 0) {
            showLoadingFooter(mListView, footView);
        }
        Bitmap mTriangleBitmapUp = VolleyLoader.getInstance().get(getActivity(),
                R.drawable.idea_triangle_on);
        Bitmap mTriangleBitmapDown = VolleyLoader.getInstance().get(getActivity(),
                R.drawable.idea_triangle_down);
        // The shadow below the up-pointing triangle is taken as 10/23 of the triangle bitmap
        // height. For example, a 46 px bitmap gives 20 px. The shape of the window background
        // depends on this ratio.
        final int shadeHeight = mTriangleBitmapUp.getHeight() * 10 / 23;
        final StringBuilder uuids = new StringBuilder();
        // The user's own private ideas are removed from the displayed total. The user's own public
        // ideas have their unique ids collected, comma-separated, for the list request. Other
        // people's ideas are left out of both.
        for (int i = 0; i < listCount; i++) {
            final IdeaItem item = poplistItems.get(i);
            if (!item.isOrthersIdea()) {
                if (item.isPrivate()) {
                    ideaCount = ideaCount - 1;
                } else {
                    uuids.append(item.getUnique()).append(",");
                }
            }
        }
        // This drops the trailing separator, so "a,b," becomes "a,b". An empty builder is left as
        // the empty string.
        if (uuids.length() > 0) uuids.deleteCharAt(uuids.length() - 1);
        isShowUpdateAnim = listCount > 0;

        int listHeight = defaultOpenHeight;  // 最短高度
        // With items, the list height is measured for at most 3 rows at the final window width.
        // With none, it falls back to the 54 dp minimum.
        listHeight = !isShowUpdateAnim ? listHeight : ListViewUtil.measureListHeight(mListView, mIdeaAdapter, 3, finalWindowWidth);
        // The top padding of the down-pointing layout is 3/23 of the triangle height. For example,
        // a 46 px bitmap gives 6 px.
        int paddingTop = mTriangleBitmapUp.getHeight() * 3 / 23;
        // This is the height for the layout that opens above the anchor. It is recomputed below
        // when the popup opens under the anchor instead.
        int layoutHeight = listHeight + marginUpAndDown + mTriangleBitmapDown.getHeight() + paddingTop + showMoreHeight;

        int trianleDownWidth = mTriangleBitmapDown.getWidth();

        final TextView centerTipText = new TextView(getActivity());
        centerTipText.setGravity(Gravity.CENTER);
        centerTipText.setTextSize(13.5f);
        centerTipText.setTextColor(isNight ? APP.getResources().getColor(R.color.color_dark_text_primary) : APP.getResources().getColor(R.color.color_common_text_primary));

        RelativeLayout rootView = new RelativeLayout(getActivity());
        final RelativeLayout bgContentView = new RelativeLayout(getActivity());
        bgContentView.setId(R.id.idea_dialog_bg_context_view);
        final ImageView arrow = new ImageView(getActivity());
        arrow.setId(R.id.idea_dialog_arrow_icon);

        final RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());
        View divideLine = new View(getActivity());// 分割线
        divideLine.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
        RelativeLayout.LayoutParams clickWriteTextViewRl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        bottomClickLayout.addView(divideLine, clickWriteTextViewRl);
        TextView mClickWriteTextView = new TextView(getActivity());
        mClickWriteTextView.setTextSize(14);
        mClickWriteTextView.setSingleLine();
        mClickWriteTextView.setGravity(Gravity.CENTER_VERTICAL);
        final String bottomTipText = getResources().getString(R.string.idea_list_bottom_tip);
        mClickWriteTextView.setText(bottomTipText);
        mClickWriteTextView.setTextColor(isNight ? APP.getResources().getColor(R.color.bookshelf_idea_night_click_color) : APP.getResources().getColor(R.color.color_common_text_tertiary));
        clickWriteTextViewRl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, showMoreHeight);
        clickWriteTextViewRl.addRule(RelativeLayout.CENTER_VERTICAL);
        clickWriteTextViewRl.leftMargin = Util.dipToPixel(getActivity(), 12);
        clickWriteTextViewRl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int ideaWriteIconSize = Util.dipToPixel(getContext(), 20);
        Drawable ideaWriteIconDrawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
        ideaWriteIconDrawable.setBounds(0, 0, ideaWriteIconSize, ideaWriteIconSize);
        mClickWriteTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
        mClickWriteTextView.setCompoundDrawables(ideaWriteIconDrawable, null, null, null);

        bottomClickLayout.addView(mClickWriteTextView, clickWriteTextViewRl);
        mClickWriteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdeaEditor(poplistItems, isFromParagraphClick, bottomTipText, actionId, markType);
            }
        });

        // The "all ideas" entry appears only for a single mark that still has a positive count
        // after private ideas are removed.
        if (ideaCount > 0 && isFromParagraphClick) {
            LinearLayout allIdeaLayout = new LinearLayout(getActivity());
            allIdeaLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
            allIdeaLayout.setId(R.id.idea_dialog_bottom_all_idea);
            allIdeaLayout.setGravity(Gravity.CENTER);
            ImageView mAllIdeaIcon = new ImageView(getActivity());
            mAllIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
            mAllIdeaIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
            allIdeaLayout.addView(mAllIdeaIcon);

            TextView mAllIdeaTextView = new TextView(getActivity());
            mAllIdeaTextView.setTextSize(14);
            mAllIdeaTextView.setSingleLine();
            mAllIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
            mAllIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
            mAllIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            // Up to 15 ideas, a plain label is shown. Above that, the formatted count is put into
            // the label.
            if (ideaCount <= 15) {
                mAllIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
            } else {
                mAllIdeaTextView.setText(String.format(getResources().getString(R.string.idea_list_bottom_text), Util.getFormatNum(ideaCount)));
            }
            allIdeaLayout.addView(mAllIdeaTextView);

            clickWriteTextViewRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, showMoreHeight);
            clickWriteTextViewRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomClickLayout.addView(allIdeaLayout, clickWriteTextViewRl);
            allIdeaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Quick repeated taps are ignored, so the list page is not opened twice.
                    if (!Util.inQuickClick()) {
                        String onlineIds = "";
                        if (isFromParagraphClick) {
                            if (markType == 1) { // 文本的笔记
                                final BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                                if (highLight != null) {
                                    // BigDecimal prints the double group id without exponent
                                    // notation, for example 1.0E7 becomes "10000000", as the URL
                                    // parameter needs.
                                    onlineIds = String.valueOf(new BigDecimal(highLight.getGroupId()));
                                } else {
                                    // When the highlight is gone, the group id is taken from the
                                    // first listed idea, if there is one.
                                    if (poplistItems != null && poplistItems.size() > 0) {
                                        onlineIds = String.valueOf(new BigDecimal(poplistItems.get(0).getGroupId()));
                                    }
                                }
                            } else if (markType == -3) {
                                onlineIds = String.valueOf(new BigDecimal(actionId));
                            }
                        }
                        // No page is opened without an id, but the popup is still dismissed and
                        // the click is still logged.
                        if (!TextUtils.isEmpty(onlineIds)) {
                            Intent intent = new Intent(getActivity(), ActivityOnline.class);
                            intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST, Integer.valueOf(book.getBookItem().mBookID), Integer.valueOf(chapterId), onlineIds)));
                            // Request code 4099 identifies this result in onActivityResult.
                            startActivityForResult(intent, 4099);
                            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                        mControl.dissmiss(900000002);

                        final ArrayMap<String, String> mapBEvent = new ArrayMap<>();
                        mapBEvent.put("page_type", "reading");
                        mapBEvent.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                        mapBEvent.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        mapBEvent.put("cli_res_type", "total_note");
                        mapBEvent.put("cli_res_name", "\u5168\u90e8\u60f3\u6cd5");
                        mapBEvent.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
                        mapBEvent.put("block_type", "window");
                        BEvent.clickEvent(mapBEvent, true, null);
                    }
                }
            });
            View divide = new View(getActivity());
            divide.setBackgroundColor(ColorUtil.withAlpha(getResources().getColor(R.color.colorPrimaryDark), 0.15F));
            // The vertical divider is 1 dp wide, but never more than 2 px.
            clickWriteTextViewRl = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), LayoutParams.MATCH_PARENT);
            clickWriteTextViewRl.topMargin = Util.dipToPixel(getActivity(), 8);
            clickWriteTextViewRl.bottomMargin = clickWriteTextViewRl.topMargin;
            clickWriteTextViewRl.addRule(RelativeLayout.LEFT_OF, allIdeaLayout.getId());
            bottomClickLayout.addView(divide, clickWriteTextViewRl);
        }

        RelativeLayout.LayoutParams webParams;
        RelativeLayout.LayoutParams arrowParams;
        int finalWindowHeight;
        boolean isUpIcon = true;
        // The space above and below the anchor, each minus the vertical margin, decides the
        // direction. The popup opens below only when there is strictly more room below, and its
        // height is capped at the available space.
        int topSpace = actionRect.top - marginUpAndDown;
        int bottomSpace = heightAndroid - actionRect.bottom - marginUpAndDown;
        if (topSpace < bottomSpace) {
            isUpIcon = true;
            layoutHeight = listHeight + marginUpAndDown + mTriangleBitmapUp.getHeight() + shadeHeight + showMoreHeight;
            trianleDownWidth = mTriangleBitmapUp.getWidth();
            winTop = actionRect.bottom;
            pivotY = 0;
            finalWindowHeight = bottomSpace > layoutHeight ? layoutHeight : bottomSpace;
            if (isNight) {
                arrow.setImageResource(R.drawable.idea_triangle_night_on);
            } else {
                arrow.setImageResource(R.drawable.idea_triangle_on);
            }
            arrowParams = new RelativeLayout.LayoutParams(mTriangleBitmapUp.getWidth(), mTriangleBitmapUp.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The arrow is centred on the anchor's horizontal midpoint, relative to the window's
            // left edge. It is clamped to stay at least 4 dp inside both window edges. For
            // example, with a midpoint of 500, a 30 px arrow and a margin of 45, the result is
            // 500-15-45 = 440 before clamping.
            int srcLeftMargin = actionRect.left + (actionRect.right - actionRect.left) / 2 - trianleDownWidth / 2 - margin;
            int maxLeftMargin = finalWindowWidth - trianleDownWidth - Util.dipToPixel(getActivity(), 4);
            arrowParams.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), srcLeftMargin), maxLeftMargin);
            arrowParams.topMargin = 0;
            bgContentView.addView(arrow, arrowParams);

            // The list takes whatever is left after the margin, the bottom bar, the shadow and the
            // arrow. A tight space can make this height small or negative.
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (finalWindowHeight - marginUpAndDown) - showMoreHeight - shadeHeight - mTriangleBitmapUp.getHeight());
            webParams.setMargins(0, mTriangleBitmapUp.getHeight() + devideViewHeight, 0, 0);
            bgContentView.addView(mListView, webParams);

            RelativeLayout bottomView = new RelativeLayout(getActivity());
            bottomView.setId(R.id.idea_dialog_bottom_click_layout_up);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, showMoreHeight);
            webParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            webParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            webParams.bottomMargin = shadeHeight - devideViewHeight;
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomView.addView(bottomClickLayout, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + showMoreHeight + devideViewHeight);
            webParams.topMargin = (finalWindowHeight - showMoreHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - marginUpAndDown - devideViewHeight);
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgContentView.addView(bottomView, webParams);

            View topFadeView = new View(getActivity());
            topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            webParams.topMargin = mTriangleBitmapUp.getHeight() + devideViewHeight;
            webParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            webParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContentView.addView(topFadeView, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headViewHeight);
            // The tip text is vertically centred within the list area, offset by half the arrow
            // height.
            webParams.topMargin = mTriangleBitmapUp.getHeight() / 2 + (finalWindowHeight - marginUpAndDown - showMoreHeight - devideViewHeight) / 2 - (webParams.height / 2);
            webParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContentView.addView(centerTipText, webParams);

            bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, finalWindowHeight - marginUpAndDown);
            webParams.bottomMargin = marginUpAndDown;
            rootView.addView(bgContentView, webParams);

            // With no items, the bottom bar gets its own rounded background, because no list is
            // drawn above it.
            if (listCount == 0) {
                bottomClickLayout.setBackgroundResource(isNight ?
                        R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg);
            }
        } else {
            isUpIcon = false;
            finalWindowHeight = topSpace > layoutHeight ? layoutHeight : topSpace;
            // Opening above means the window's top is the anchor's top minus the window height.
            winTop = actionRect.top - finalWindowHeight;

            RelativeLayout listRelativeLayout = new RelativeLayout(getActivity());
            listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    (finalWindowHeight - marginUpAndDown) - showMoreHeight - mTriangleBitmapDown.getHeight() - devideViewHeight);
            webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            webParams.topMargin = paddingTop + devideViewHeight;
            listRelativeLayout.addView(mListView, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (finalWindowHeight - marginUpAndDown) - showMoreHeight - mTriangleBitmapDown.getHeight());
            bgContentView.addView(listRelativeLayout, webParams);

            RelativeLayout bottomView = new RelativeLayout(getActivity());
            bottomView.setId(R.id.idea_dialog_bottom_click_layout_down);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, showMoreHeight);
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            webParams.bottomMargin = mTriangleBitmapDown.getHeight() - devideViewHeight;
            webParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            if (isNight) {
                webParams.rightMargin = Util.dipToPixel(getActivity(), 3) - devideViewHeight;
            } else {
                webParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            }
            bottomView.addView(bottomClickLayout, webParams);

            if (isNight) {
                arrow.setImageResource(R.drawable.idea_triangle_night_down);
            } else {
                arrow.setImageResource(R.drawable.idea_triangle_down);
            }
            arrowParams = new RelativeLayout.LayoutParams(mTriangleBitmapDown.getWidth(), mTriangleBitmapDown.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // This uses the same clamping as the downward case. trianleDownWidth still holds the
            // down-pointing bitmap width here.
            int srcLeftMargin = actionRect.left + (actionRect.right - actionRect.left) / 2 - trianleDownWidth / 2 - margin;
            int maxLeftMargin = finalWindowWidth - trianleDownWidth - Util.dipToPixel(getActivity(), 4);
            arrowParams.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), srcLeftMargin), maxLeftMargin);

            bottomView.addView(arrow, arrowParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + showMoreHeight + mTriangleBitmapDown.getHeight() + devideViewHeight);
            webParams.topMargin = finalWindowHeight - webParams.height - marginUpAndDown;
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgContentView.addView(bottomView, webParams);

            View topFadeView = new View(getActivity());
            topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            webParams.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
            webParams.topMargin = paddingTop + devideViewHeight;
            webParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            webParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContentView.addView(topFadeView, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headViewHeight);
            webParams.topMargin = (finalWindowHeight - marginUpAndDown - showMoreHeight - mTriangleBitmapDown.getHeight()) / 2 - (webParams.height / 2);
            webParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContentView.addView(centerTipText, webParams);

            bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, finalWindowHeight - marginUpAndDown);
            webParams.topMargin = marginUpAndDown;
            rootView.addView(bgContentView, webParams);
        }

        // Copied into a final local so the listeners below can capture it.
        final boolean isUp = isUpIcon;
        centerTipText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the tip retries the load. The tip is disabled first so the request is
                // not issued twice, and it is presumably re-enabled by showIdeaList when the
                // request finishes.
                readMode = 1;
                centerTipText.setEnabled(false);
                if (mListView.getAdapter().getCount() > 0) {
                    centerTipText.setText("");
                } else {
                    centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
                }
                showIdeaList(mListView, centerTipText, isFromParagraphClick, actionId, chapterId,
                        markType, uuids.toString(), isUp, footView);
            }
        });
        // Disabled until the first load completes, so a tap cannot start a second request while
        // the one below is running.
        centerTipText.setEnabled(false);
        if (listCount == 0) {
            centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
        }

        showIdeaList(mListView, centerTipText, isFromParagraphClick, actionId, chapterId,
                markType, uuids.toString(), isUpIcon, footView);

        WindowIdea win;
        // Without items, the window is created with the trailing false flag. With items, it uses
        // the constructor without the flag.
        if (!isShowUpdateAnim) {
            win = new WindowIdea(getActivity().getApplicationContext(),
                    margin, winTop, finalWindowWidth, finalWindowHeight, false);
        } else {
            win = new WindowIdea(getActivity().getApplicationContext(),
                    margin, winTop, finalWindowWidth, finalWindowHeight);
        }
        currentWindow = win;
        // The bottom offset is only enabled for the page-level popup, and it is reset when the
        // window closes.
        bottomOffsetEnabled = !isFromParagraphClick;
        win.noPaddingTop = true;

        // The scale pivot is the arrow centre as a fraction of the window width, so the window
        // grows out of the arrow. pivotY is 0 when the popup opens below and 1 when it opens
        // above.
        float pivotX = (arrowParams.leftMargin + trianleDownWidth / 2) * 1.0f / finalWindowWidth;
        win.setWindowPivotY(pivotY, pivotX);
        win.setBodyView(rootView);
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int winId) {
            }

            @Override
            public void onClosed(int winId) {
                // Closing refreshes the page and tells IdeaManager whether a page-level popup
                // closed. It also clears currentWindow, so later code sees no open popup.
                scheduleRefresh();
                if (ideaManager != null) {
                    ideaManager.onWindowClosed(!isFromParagraphClick);
                }
                currentWindow = null;
                bottomOffsetEnabled = false;
            }
        });

        // 900000002 is the same id used to dismiss this popup from the "all ideas" click.
        mControl.show(900000002, win);
        final boolean isUpIcon1 = isUpIcon;
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The next page is loaded once the view is within 3 rows of the end. This happens
                // only while no load is running and the loading footer is still attached and
                // visible, which is what stops repeated requests.
                if (!ideaLoading && (firstVisibleItem + visibleItemCount >= totalItemCount - 3
                        && (mListView.getFooterViewsCount() > 0)
                        && (footView.findViewById(R.id.root_view).getVisibility() == View.VISIBLE))) {

                    showIdeaList(mListView, centerTipText, isFromParagraphClick, actionId,
                            chapterId, markType, uuids.toString(), isUpIcon1, footView);
                }
            }
        });


        // Entry is logged separately for a mark ("number") and for the page bottom ("bottom").
        if (isFromParagraphClick) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", "entre_note");
            map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
            map.put("note_type", "number");
            BEvent.clickEvent(map, true, null);
            BEvent.event("visitCtt_d");
        } else {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", "entre_note");
            map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
            map.put("note_type", "bottom");
            BEvent.clickEvent(map, true, null);
            BEvent.event("visitCtt_b");
        }
    }
    
    public interface IdeaListCallback {
        void onIdeasLoaded(ListView listView, ArrayList<IdeaItem> result);
        void onIdeaListDismissed();
    }
    
    /**
     * Opens the idea editor for either a paragraph (from a click) or the whole current page, and
     * records the matching tracking event. On submit, a paragraph idea first ensures a highlight
     * exists.
     */
    private void showIdeaEditor(ArrayList<IdeaItem> ideaBeans, final boolean isFromParagraphClick, String location, final int keyID, int type) {
        
        int _paragraphIndex = -1;					// 划线id对应的段落下标
        String _selectText;							// 选中文本
        String _remark;								// 备注
        final boolean _isOnlyForSelf;				// 只对自己可见
        boolean _isEmpty;							// 备注是否为空
        BookHighLight _highlight;					// 划重点

        if (isFromParagraphClick) {
            // For type 1, the paragraph comes from the stored highlight, falling back to the first
            // idea's group id. For type -3, keyID is already the paragraph index; any other type
            // keeps -1.
            if (type == 1) {
                _highlight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);	//从历史中读取这条划重点
                //通过keyID找不到highlight，那么从想法列表中取段落下标
                if (_highlight != null)	_paragraphIndex = (int) _highlight.getGroupId();
                else
                    if (ideaBeans != null && ideaBeans.size() > 0) _paragraphIndex = (int) ideaBeans.get(0).getGroupId();
            } else if (type == -3) {
                _paragraphIndex = keyID;
            }
            // 划重点
            layoutCore.highlightParagraph(_paragraphIndex);
            _selectText = layoutCore.getHighlightContent(-1, 0);
            // Chapter index is shifted by one here too, matching the idea manager's numbering.
            _remark = ideaManager.getParagraphRemark(layoutCore.getHighlightParagraphChapterIndex() + 1,  _paragraphIndex);
            _isEmpty = TextUtils.isEmpty(_remark);
            _isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            // 埋点【段评】
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("way", "1");
            BEvent.event("ps_note", params);
        } else {
            _selectText = layoutCore.getPageContent();
            _remark = "";
            _isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            _isEmpty = true;
            // 埋点【底部弹窗】
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("way", "1");
            BEvent.event("bkmu_idea", params);
        }

        final int finalParagraphIndex = _paragraphIndex;
        // The last flag is true only when a book item with a positive id exists.
        Bundle ideaEditorData = IdeaDialog.createBundle(_selectText, location, _remark, _isOnlyForSelf, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
        // The bundle is stored before the dialog is built, so the same data backs both.
        saveIdeaBundle(ideaEditorData);
        final boolean se = _isOnlyForSelf;
        final boolean sis = _isEmpty;
        final String sr = _remark;
        ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {
            
            @Override
            public void onSubmit(String content, String attachInfo, boolean isOnly) {
                setIdeaContent(content, attachInfo, isOnly);
                if (isFromParagraphClick) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", 0xFFFF7200);
                    // 如果是不可添加划重点的书，那么调用划词的方法
                    long highLightId = -1;
                    // 记录这条划重点所在段已在原本已拥有划重点的方式
                    boolean isRemarkParagraph = false;
                    if (book instanceof HighlightableBook) {
                        layoutCore.highlightParagraph(finalParagraphIndex);
                        bookHighLight = ((HighlightableBook)book).createHighlight(null, color, false);	// 得到划重点的对象
                        isRemarkParagraph = bookHighLight != null && bookHighLight.hasRemark;	// 此段划重点状态保存
                        // The id is copied into both highLightId and lastHighlightId. An id of -1
                        // means no stored row was returned, so the existing row is looked up by
                        // the key bookId_start+end.
                        if(bookHighLight != null && (highLightId = lastHighlightId = bookHighLight.id)==-1)
                        {
                            BookHighLight tmp;
                            if((tmp=DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, book
                                    .getBookItem().mBookID+"_"+layoutCore.getHighlightPosition(true)+layoutCore.getHighlightPosition(false)))!=null)
                            {
                                // The found row's id and remark are adopted so the update
                                // overwrites that row instead of adding a duplicate.
                                bookHighLight.id = highLightId = tmp.id;
                                if(bookHighLight!=null)bookHighLight.remark=tmp.remark;
                                DBAdapter.getInstance().updateHighLight(bookHighLight);
                            }
                        }
                    } else {
                        highLightId  = lastHighlightId = book.addHighlight(content, color);
                    }
                    exitHighlightMode(true);
                    TaskMgr.getInstance().addFeatureTask(16);
                    // The idea is saved only when a highlight id is known; with -1 nothing is
                    // stored.
                    if (highLightId != -1) {
                        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
                        // The remark is set to a placeholder only to keep the paragraph marked as
                        // already having a remark.
                        if (isRemarkParagraph && bookHighLight != null) {
                            bookHighLight.remark = "remark";
                        }
                        saveIdea(content, isOnly, sr, se, sis);
                    }
                } else if (!TextUtils.isEmpty(content)) {
                    saveIdea(content, attachInfo, isOnly);
                }
            }
        }, ideaEditorData);
        ideaDialog.show();
        // Closes the window with this id once the editor dialog is up.
        mControl.dissmiss(900000002);
        // 埋点
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "reading");
        params.put("page_name", "书籍阅读页");
        params.put("page_key", String.valueOf(book.getBookItem().mBookID));
        params.put("cli_res_type", "take_note");
        params.put("cli_res_name", "写想法");
        params.put("block_type", "window");
        params.put("block_name", "想法弹窗");
        BEvent.clickEvent(params, true, null);
    }
    
    /**
     * Starts loading ideas into the list and wires the callback so each load resizes the popup. A
     * dismissal retries the same request with the footer showing loading.
     */
    public void showIdeaList(ListView mListView, final TextView mCursorTextView, final boolean isFromParagraphClick,
            final int keyID, final int startPosition, final int type, final String uuid, final boolean isUpIcon, final View foot) {
        ideaLoading = true;
        final IdeaLoadCallback callback = new IdeaLoadCallback(mListView, mCursorTextView, getResources(), foot, isFromParagraphClick);
        requestIdeas(isFromParagraphClick, keyID, startPosition, type, uuid, callback);
        callback.setListener(new IdeaListCallback() {
            @Override
            public void onIdeasLoaded(ListView mListView, ArrayList<IdeaItem> result) {
                resizeIdeaList(mListView, isUpIcon);
            }
            
            @Override
            public void onIdeaListDismissed() {
                // Decrementing here and incrementing again in requestIdeas makes the retry reuse
                // the same readMode value as the failed request.
                readMode--;
                foot.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                foot.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                requestIdeas(isFromParagraphClick, keyID, startPosition, type, uuid, callback);
            }
        });
    }
        
    /**
     * Builds the request either for one paragraph or for the visible page range, and emits a load
     * event for follow-up pages.
     */
    private void requestIdeas(boolean isFromParagraphClick, int keyID, int startPosition, int type, String uuid, IdeaLoadCallback callback) {
        if (isFromParagraphClick) {
            double _paragraphIndex = -1;
            BookHighLight _highlight = null;
            if (type == 1) {
                _highlight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
                if (_highlight != null) _paragraphIndex = _highlight.getGroupId();
            } else if (type == -3) {
                _paragraphIndex = keyID;
            }
            // Paragraph ideas are fetched 15 per request; page ideas below are fetched 3 per
            // request.
            ideaManager.loadIdeas(startPosition, _paragraphIndex, _highlight, readMode++, 15, uuid, callback);
        } else {
            // Layout core chapter indexes are offset by one before being passed to the idea
            // manager, as in showIdeaEditor.
            int _minChapterIndex = layoutCore.getPageMinChapterIndex() + 1;
            int _maxChapterIndex = layoutCore.getPageMaxChapterIndex() + 1;
            float _minPercent = layoutCore.getPageMinPercentInChapter();
            float _maxPercent = layoutCore.getPageMaxPercentInChapter();
            // When the page spans two chapters, the range is taken from the minimum chapter's
            // start percent to its end (1).
            _maxPercent = _maxChapterIndex != _minChapterIndex ? 1 : _maxPercent;
            ideaManager.loadIdeas(_minChapterIndex, _minPercent, _maxPercent, readMode++, 3, uuid, callback);
        }
        // readMode starts at 1 and each request posts the current value and then increments it.
        // After the first load it is 2, so a value above 2 means a further page was requested.
        if (readMode > 2) {	// 大于2说明触发了加载
            // 埋点
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("page_type", "reading");
            params.put("page_name", "书籍阅读页");
            params.put("page_key", String.valueOf(book.getBookItem().mBookID));
            params.put("cli_res_type", "load");
            params.put("cli_res_name", "加载");
            params.put("block_type", "window");
            params.put("block_name", "想法弹窗");
            BEvent.clickEvent(params, true, null);
        }
    }
    
    /**
     * 调整大小
     * @param mListView
     * @param isUpIcon
     */
    private synchronized void resizeIdeaList(ListView mListView, boolean isUpIcon) {
        // 增加的margin像素
        int margin10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int ideaLrMargin = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
        IdeaListAdapter mIdeaAdapter = null;
        if (mListView.getAdapter() instanceof IdeaListAdapter) {
            mIdeaAdapter = (IdeaListAdapter) mListView.getAdapter();
        } else if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
            mIdeaAdapter = (IdeaListAdapter) ((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter();
        }
        
        int openHeight = Util.dipToPixel(getActivity(), 54);
        // 获取ListView的总高度, 当是空的时候直接获取是0, 而且footer是不会被包含在内的.
        int listViewHeight;
        // An empty or missing adapter measures as 0 and footers are excluded, so the fixed empty
        // height is used instead.
        if (mIdeaAdapter == null || mIdeaAdapter.getCount() == 0) {
            listViewHeight = openHeight;
        } else {
            // Shift binds looser than minus, so this is (width - ideaLrMargin) << 1, i.e. doubled.
            // Example: width 1080 and margin 40 gives 2080.
            listViewHeight = ListViewUtil.measureListHeight(mListView, mIdeaAdapter, 3, bookView.getMeasuredWidth() - (ideaLrMargin << 1));
        }
        
        if (mControl.isShowing(900000002)) {
            AbsWindow win = mControl.getWindow(900000002);
            WindowIdea ideaWindow;
            if (win != null && win instanceof WindowIdea) {
                ideaWindow = (WindowIdea) win;
            } else {
                return;
            }
            
            View windowChild = ideaWindow.getChildAt(0);
            View bgContentView = windowChild.findViewById(R.id.idea_dialog_bg_context_view);
            View listViewConrol = bgContentView.findViewById(R.id.idea_dialog_out_list_control);
            
            // 把当前页面大小加上新增的增加的大小
            int disParityHeight = listViewHeight - openHeight;	// listView的body高度比当前的少了多少
            // When opening upward, growth is capped so the bottom edge stays within the book view
            // height. When opening downward, growth is capped at the top margin so the popup
            // cannot pass the top.
            if (isUpIcon) {
                int screenHeight = bookView.getMeasuredHeight();
                if ((((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).height + disParityHeight) >= screenHeight) {
                    disParityHeight = screenHeight - (((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).height);
                }
            } else {
                if (disParityHeight > ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin) {
                    disParityHeight = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin;
                }
            }
            int margingTop;
            // A downward popup grows upward, so its top margin moves up by the same amount.
            if (!isUpIcon) {
                margingTop = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin - disParityHeight;
            } else {
                margingTop = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin;
            }
            
            // New params are built from the current size plus the growth; only the left and top
            // margins are carried over.
            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(windowChild.getWidth(), windowChild.getHeight() + disParityHeight);
            rlp3.leftMargin = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).leftMargin;
            rlp3.topMargin = margingTop;
            windowChild.setLayoutParams(rlp3);
            
            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(bgContentView.getWidth(), bgContentView.getHeight() + disParityHeight);
            bgContentView.setLayoutParams(rlp2);
            
            // 主要是针对up=false的情况
            if ((!isUpIcon) && listViewConrol != null) {
                RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(listViewConrol.getWidth(), listViewConrol.getHeight() + disParityHeight);
                listViewConrol.setLayoutParams(rlp1);
            }
            
            ViewGroup.LayoutParams mListViewParams = mListView.getLayoutParams();
            mListViewParams.height = mListView.getHeight() + disParityHeight;
            mListView.setLayoutParams(mListViewParams);
            if (isUpIcon) {
                // 更新坐标 为什么总坐标要变 是背景往下移动, 父布局往下移动
                // ========== 动画 start ==============
                View mBottomClickView = bgContentView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
                if (bgContentView != null && mBottomClickView != null) {
                    animateViews(new View[]{bgContentView, mBottomClickView}, // UI
                             new int[]{bgContentView.getHeight(), 0}, // 起始高度
                             new int[]{bgContentView.getHeight() + disParityHeight, 0}, // 结束高度
                             new int[]{0, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin}, // 起始坐标
                             new int[]{0, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin + disParityHeight}, // 结束坐标
                             300);
                }	// ======== 动画 结束 ===========
            } else {
                View mBottomClickView = bgContentView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
                if (bgContentView != null && mBottomClickView != null && listViewConrol != null) {
                    animateViews(new View[]{bgContentView, mBottomClickView, listViewConrol}, // UI
                             new int[]{bgContentView.getHeight(), 0, listViewConrol.getHeight()}, // 起始高度
                             new int[]{bgContentView.getHeight() + disParityHeight, 0, listViewConrol.getHeight() + disParityHeight}, // 结束高度
                             new int[]{((RelativeLayout.LayoutParams)bgContentView.getLayoutParams()).topMargin + disParityHeight + margin10, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin, 0}, // 起始坐标
                             new int[]{((RelativeLayout.LayoutParams)bgContentView.getLayoutParams()).topMargin + margin10, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin + disParityHeight, 0}, // 结束坐标
                             300);
                }	// ======== 动画 结束 ===========
            }
        }
    }
    
    /**
     * 
     * @param targets 数据改变的视图
     * @param startHeights 起始高度
     * @param endHeights 结束高度
     * @param startTops 起始坐标
     * @param endTops 结束坐标
     * @param time 时间
     */
    private void animateViews(final View[] targets, final int[] startHeights, final int[] endHeights,  final int[] startTops, final int[] endTops, int time) {
        if (targets == null) {
            return;
        }
        // The lookup happens once per animation, not once per frame.
        final Method setFrameMethod = Util.getMethod(View.class, "setFrame",int.class,int.class,int.class,int.class);
        ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 1.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            @TargetApi(11)
            public void onAnimationUpdate(ValueAnimator animation){
                float frac = (Float) animation.getAnimatedValue();
                float offSetCal;
                View targetView;
                RelativeLayout.LayoutParams rlp;
                for (int i = 0; i < targets.length; ++i) {
                    targetView = targets[i];
                    rlp = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
                    // A pair of zero start and end values means "leave this property alone" for
                    // that view. A real animation from 0 to 0 is therefore impossible.
                    if (startTops[i] != 0 || endTops[i] != 0) {
                        offSetCal = frac * (endTops[i] - startTops[i]);
                        // 判断calculate是否为小数, 小数点向上取一整数
                        if ((offSetCal > 0) && (offSetCal % 1 != 0)) {
                            offSetCal += 1;
                        }
                        // 修改坐标
                        rlp.topMargin = (int) (startTops[i] + offSetCal);
                    }
                    // 修改高度
                    if (startHeights[i] != 0 || endHeights[i] != 0) {
                        offSetCal = frac * (endHeights[i] - startHeights[i]);
                        // 判断calculate是否为小数, 小数点向上取一整数
                        if ((offSetCal > 0) && (offSetCal % 1 != 0)) {
                            offSetCal += 1;
                        }
                        rlp.height = (int) (startHeights[i] + offSetCal);
                    }
                    try {
                        if (setFrameMethod != null) {
                            // setFrame is called by reflection so the view moves and resizes on
                            // every frame without waiting for a layout pass. If the method cannot
                            // be found, only the layout params change.
                            setFrameMethod.invoke(targetView, targetView.getLeft(), rlp.topMargin, targetView.getRight(), rlp.topMargin + rlp.height);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }});
        anim.setDuration(time).start();
    }
    
    private IdeaListAdapter getIdeaAdapter(ListView listView, boolean isFromParagraphClick) {
        // The fallback adapter is not attached to the list; it only avoids returning null when the
        // list holds some other adapter.
        IdeaListAdapter result = new IdeaListAdapter(null, false, isFromParagraphClick);
        if (listView.getAdapter() instanceof IdeaListAdapter) {
            result = (IdeaListAdapter) listView.getAdapter();
        } else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            result = (IdeaListAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
        }
        return result;
    }
    
    private void showLoadingFooter(ListView listView, View foot) {
        // Acts only when exactly one footer is attached.
        if (listView.getFooterViewsCount() == 1) {
            foot.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
            ((TextView)foot.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.INVISIBLE);
            ImageView loadingImg = (ImageView)foot.findViewById(R.id.idea_list_view_foot_loading_img);
            loadingImg.setVisibility(View.VISIBLE);
            Drawable dw = loadingImg.getDrawable();
            if (dw != null && dw instanceof AnimationDrawable) {
                ((AnimationDrawable)dw).start();
            } else {
                // Without an animation drawable, the footer is removed instead of showing a static
                // image.
                listView.removeFooterView(foot);	// 没有加载动画就直接移除
            }
        }
    }
    
    private void loadAvatar(final ImageView writeIcon, String url)
    {
        // The default avatar is shown first and stays if loading fails or is skipped.
        writeIcon.setImageResource(R.drawable.idea_default_avatar);
        final String pathStr = PATH.getUsrHeadPicPath(url);
        writeIcon.setTag(R.id.bitmap_str_key, pathStr);
        // The network fetch runs only when the account has a non-empty avatar.
        if (!StringUtil.isEmpty(Account.getInstance().getAvatar()))
            VolleyLoader.getInstance().get(url, pathStr, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response,
                        boolean isImmediate) {
                    // Comparing the cache key with the view's tag drops a response meant for an
                    // earlier URL when the ImageView was reused.
                    if (!BitmapUtil.isInvalid(response.mBitmap)
                            && response.mCacheKey
                                    .equals(writeIcon.getTag(R.id.bitmap_str_key)))
                        writeIcon.setImageBitmap(response.mBitmap);
                }
            });
    }

    private void showFooterError(ListView list, View footView, String errorTip) {
        if (list.getFooterViewsCount() > 0) {
            footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView loadingView = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setText(errorTip);
        }
    }

    /**
     * The footer is changed only when the list really has a footer attached. A tap hands off to
     * the callback when there is one, and otherwise just hides the footer.
     */
    private void setFooterRetry(ListView list, View footView, IdeaListCallback updateUIListener) {
        if (list.getFooterViewsCount() > 0) {
            footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView loadingView = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (updateUIListener != null) {
                        updateUIListener.onIdeaListDismissed();
                    } else {
                        footView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void clearSelection() {
        bookHighLight = null;
        exitHighlightMode(true);
    }

    /**
     * 900000003 and 900000002 are window ids passed to mControl.dissmiss. The page is redrawn only
     * when redraw is true.
     */
    private void exitHighlightMode(boolean redraw) {
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (redraw)
            scheduleRefresh();
    }

    private void reportError(int errtype, String content) {
        BookItem bookItem = book.getBookItem();
        String bookName = bookItem.mName;
        StringBuffer sb = new StringBuffer();
        sb.append("time=" + System.currentTimeMillis());
        sb.append("&user=" + Account.getInstance().getUserName());
        sb.append("&book=" + bookName);
        sb.append("&bookid=" + book.getBookItem().mBookID);
        // The chapter is always sent as "0", whatever chapter is being read.
        sb.append("&chap=" + "0");
        sb.append("&type=" + errtype);
        sb.append("&message=" + content);

        HttpChannel findErrHttpChannel = new HttpChannel();
        findErrHttpChannel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle httpClientHandle, int eventType, Object pResult) {
                switch (eventType) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        // Event 5 is a reply, and it counts as success when the body contains "ok"
                        // in any letter case. Event 0 is a failure.
                        if ((((String) pResult).toLowerCase().indexOf("ok") >= 0))
                            APP.showToast(R.string.feedback_ok);
                        else
                            APP.showToast(R.string.feedback_false);
                        break;
                    default:
                        break;
                }
            }
        });
        try {
            findErrHttpChannel.post(URL.appendURLParam(URL.URL_FIND_ERROR),
                    sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }

        clearSelection();
    }

    private void copyContent() {
        String content = null;
        // An existing highlight supplies its stored summary. Otherwise the current selection is
        // read from the layout core.
        if (bookHighLight != null) {
            content = bookHighLight.summary;
        } else {
            content = layoutCore.getHighlightContent(-1, 0);
        }

        // When mLanguage is set, the text is converted with mode 1 before it is copied, so the
        // clipboard matches the script shown on screen.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage)
            content = core.convertStrFanJian(content, 1);

        // Clipboard errors are caught and only printed, and the selection is cleared either way.
        try {
            ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(content);
            APP.showToast(getResources().getString(R.string.content_copy));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        clearSelection();
    }

    private void showIdeaDialog() {
        long keyID;
        if (bookHighLight == null) {
            // -36352 is the fallback colour when no "HighlightColor" has been stored;
            // updateHighlightColor writes that same key.
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            // lastHighlightId keeps the key of the highlight added here, and saveIdea falls back to
            // it when bookHighLight is still null. A negative value means the add was refused, for
            // example because the highlight already exists.
            lastHighlightId = book.addHighlight((String) null, color);
            keyID = lastHighlightId;
        } else {
            keyID = bookHighLight.id;
        }
        TaskMgr.getInstance().addFeatureTask(16);

        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
        exitHighlightMode(true);

        // bookHighLight can still be null here when lastHighlightId is positive, because the query
        // runs for a freshly added highlight too; the else branch then reads its remark and
        // summary only when it is there.
        if (bookHighLight == null && lastHighlightId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
        } else {
            String remark = bookHighLight != null ? bookHighLight.remark : null;
            String summary = bookHighLight != null ? bookHighLight.summary : null;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
                summary = core.convertStrFanJian(summary, 1);
            }
            final boolean initRemarkEmpty = TextUtils.isEmpty(remark);
            // A note with no remark yet, or no highlight record, takes its visibility from the
            // read config; an existing remark keeps the stored privacy flag.
            final boolean isPrivate = (initRemarkEmpty || bookHighLight == null) ?
                    ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself :
                    bookHighLight.isPrivate();

            Bundle data = IdeaDialog.buildArguments(summary, remark, isPrivate,
                    book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0 ? false : true);
            saveIdeaBundle(data);

            final boolean initPrivate = isPrivate;
            ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {
                @Override
                public void onSubmit(String content, String summary, boolean isOnlyForSelf) {
                    saveIdea(content, isOnlyForSelf, remark, initPrivate, initRemarkEmpty);
                    setIdeaContent(content, summary, isOnlyForSelf);

                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("bid", getBookIdString());
                    params.put("cid", String.valueOf(getCurrentChapterId()));
                    params.put("type", isIdeaEmpty ? "shuzhai" : "xiangfa");
                    params.put("scope",isOnlyForSelf?"private":"all");
                    BEvent.event("cpl_xiangfa", params);

                }
            }, data);
            ideaDialog.show();
        }
    }

    private void setIdeaContent(String idea, String digest, boolean isOnlyForSelf) {
        ideaDigest = digest;
        ideaContent = idea;
        isIdeaEmpty = TextUtils.isEmpty(ideaContent);
    }

    private void saveIdea(final String content, final boolean isOnlyForSelf, final String remark, final boolean isPrivate, final boolean initRemarkEmpty) {
        // Nothing is saved when both old and new text are empty, or when the text and its privacy
        // are unchanged. This avoids a needless local write, upload or remote delete.
        if ((TextUtils.isEmpty(content) && TextUtils.isEmpty(remark)) ||
                (!TextUtils.isEmpty(content) && content.equals(remark) && isPrivate == isOnlyForSelf))
            return;
        // remarkEmpty refers to the new content, not the old remark. It is compared with
        // initRemarkEmpty below to tell an add from an edit.
        boolean remarkEmpty = TextUtils.isEmpty(content);
        if (!TextUtils.isEmpty(content)) {
            BEvent.event("ps_note01");
        }
        if (bookHighLight == null) {
            bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(lastHighlightId);
        }
        if (bookHighLight != null && bookHighLight.mIdea != null) {
            bookHighLight.mIdea.noteType = isOnlyForSelf ? 1 : 2;
            bookHighLight.unique = HighLightKeyUtil.getHighlightUnique(HighLightKeyUtil.getBookUnique(book.getBookItem()),
                    bookHighLight.positionS, bookHighLight.positionE);

            // A chapterId of 0 marks an idea whose location has not been filled in yet. The
            // chapter index from layoutCore is zero-based and is stored one-based, so index 4 is
            // saved as chapter 5.
            if (bookHighLight.mIdea.chapterId == 0) {
                bookHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                bookHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                bookHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                bookHighLight.mIdea.notesId = bookHighLight.id;
                // A chapter with no name is labelled from its one-based index through the
                // idea_from_chapter format string.
                bookHighLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                        String.format(APP.getString(R.string.idea_from_chapter), layoutCore.getChapIndexCur() + 1)
                        : layoutCore.getChapterNameCur();
                ideaManager.updateIdea(bookHighLight);
            }
        }

        // The remark is written to the local highlight before any sync call, so the idea manager
        // calls below work on the updated record.
        book.updateHighlightRemark(bookHighLight, content);

        // A note that ends up private is only updated locally when it was private before, is now
        // empty, or had no remark before.
        if ((isPrivate || TextUtils.isEmpty(content) || initRemarkEmpty) && isOnlyForSelf) {
            ideaManager.updateIdea(bookHighLight);
        } else {
            // Clearing the text of a note that had a remark removes the idea locally, and also
            // remotely when it was public before.
            if (TextUtils.isEmpty(content)) {
                if (!initRemarkEmpty) {
                    ideaManager.removeIdea(bookHighLight);
                    if (!isPrivate) {
                        ideaManager.deleteRemoteIdea(bookHighLight, false);
                    }
                }
            } else {
                if (!isOnlyForSelf) {
                    // Public text counts as an add when a first remark is written, or when a
                    // private note becomes public; otherwise it is an update. A note that was
                    // public, had a remark, and is still public is sent as an update.
                    boolean isAdd = (initRemarkEmpty && !remarkEmpty) || isPrivate;
                    ideaManager.uploadIdea(bookHighLight, !isAdd, null);
                } else {
                    // A public note turned private is re-uploaded, then its remote public copy is
                    // deleted when the new text is not empty.
                    ideaManager.uploadIdea(bookHighLight, remarkEmpty == initRemarkEmpty, null);
                    if (!remarkEmpty) {
                        ideaManager.deleteRemoteIdea(bookHighLight, false);
                    }
                }
            }
        }
        // The selection is cleared and the page redrawn before the guide is shown, so the guide
        // does not appear over a live highlight.
        clearSelection();
        scheduleRefresh();

        mControl.dissmiss(900000002);
        showCircleGuide(isOnlyForSelf);
    }

    private void showCircleGuide(boolean isOnlyForSelf) {
        if (isOnlyForSelf)
            return;
        // The counter is kept per book id and rises each time a public idea is saved.
        int currCount = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
        SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, currCount + 1);
        if (mControl.hasShowMenu()) {
            if (guideHelper == null)
                guideHelper = new GuideHelper();
            guideHelper.showGuide(getActivity(), frameLayout, "guide_idea_circel_communication");
        } else {
            // When the menu is hidden, it is opened first, and the guide is posted 300 ms later so
            // the menu has time to show before the guide is anchored to frameLayout.
            if (GuideManager.shouldShow("guide_idea_circel_communication", 1001)) {
                toggleReadMenu();
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guideHelper == null)
                            guideHelper = new GuideHelper();
                        guideHelper.showGuide(getActivity(), frameLayout, "guide_idea_circel_communication");
                    }
                }, 300);

            }
        }
    }

    private void shareNote(String content, String idea, int noteType) {
        clearSelection();
        // A result of -1 from the network type check means there is no connection, and sharing
        // stops before any share data is built.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }
        BookItem book = this.book.getBookItem();
        MessageReqNote note = new MessageReqNote(getString(R.string.share_note_remark), content, idea,
                ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        note.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        note.mBookName = book.mName;
        note.mAuthor = StringUtil.isNullOrEmpty(book.mAuthor) ? "" : book.mAuthor;
        note.isHideEdit = false;
        note.mIconPath = PATH.getBookCoverPath(book.mFile);
        note.mBookId = getBookIdString();
        note.mChapterId = String.valueOf(getCurrentChapterId());
        note.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + this.book.getBookItem().mBookID);

        note.mNoteType = noteType;
        try {
            JSONObject tmp = new JSONObject();
            tmp.put("pos", ShareUtil.getPosReading());
            BEvent.event("share", tmp.toString());
        } catch (Exception e) {
        }

        try {
            JSONObject tmp = new JSONObject();
            tmp.put("id",String.valueOf(book.mBookID));
            tmp.put("remark", !StringUtil.isNullOrEmpty(idea));
            note.add(tmp.toString());
        } catch (Exception e) {

        }


        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = getBookName();
        eventMapData.page_key = this.bookId;
        eventMapData.cli_res_type = "line_share";
        Util.clickEvent(eventMapData);

        EventMapData eventMapData1 = new EventMapData();
        eventMapData1.page_type = "reading";
        eventMapData1.page_name = getBookName();
        eventMapData1.page_key = this.bookId;
        eventMapData1.cli_res_type = "line_theme";
        eventMapData1.cli_res_id = String.valueOf(0);
        eventMapData1.cli_res_name = "style-0";

        Util.clickEvent(eventMapData1);
        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, note, new ShareStatus());
    }

    private void highlightWithDefaultColor() {
        // This acts only on a fresh selection. When a highlight is already selected, nothing
        // happens and the selection is left in place.
        if (bookHighLight == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            long id = book.addHighlight((String) null, color);
            TaskMgr.getInstance().addFeatureTask(16);
            // A negative id means the highlight was not added, and no colour event is logged for
            // it.
            if (id < 0) {
                APP.showToast(R.string.add_bookNote_isExist);
            } else {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("color", String.valueOf(color));
                params.put("tg", "pan");
                BEvent.event("ps_color", params);
            }
            clearSelection();
        }
    }

    private void deleteHighlight() {
        if (bookHighLight != null) {
            book.removeHighlight(bookHighLight);
            // The local copy of the field is taken after removeHighlight, so the sync notice is
            // still built from the removed item's positions.
            BookHighLight bookHighLight = this.bookHighLight;
            if (bookHighLight != null) {
                String bookUnique = HighLightKeyUtil.getBookUnique(book.getBookItem());
                // The sync change is sent only for books that have a non-blank unique key. The
                // type code 2 is passed through unchanged.
                if (!StringUtil.isBlank(bookUnique)) {
                    String uni = HighLightKeyUtil.getHighlightUnique(bookUnique, bookHighLight.positionS, bookHighLight.positionE);
                    ArrayList<String> ups = new ArrayList<>();
                    ups.add(uni);
                    NoteSyncManager.getInstance().notifyChange(2, bookUnique, ups);
                }
                this.bookHighLight = null;
            }
        } else {
            book.removeSelectedHighlight();
        }
        clearSelection();
    }

    public String getBookIdString() {
        // These getters fall back to "0", "" and 0 when the book or its item is not loaded yet.
        return book != null && book.getBookItem() != null ? String.valueOf(book.getBookItem().mBookID) : "0";
    }

    public String getBookName() {
        return book != null && book.getBookItem() != null ? book.getBookItem().mName : "";
    }

    private int getBookIntId() {
        return book != null && book.getBookItem() != null ? book.getBookItem().mBookID : 0;
    }

    private void setHighlightColor(int color) {
        updateHighlightColor(color, true);
    }

    private void applyHighlightColor(int color,boolean withColorEvent) {
        updateHighlightColor(color, withColorEvent);
    }

    private void updateHighlightColor(int color, boolean withColorEvent) {
        // The chosen colour is stored first, so it becomes the default for later highlights, even
        // when adding the highlight fails.
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) highLighter.setSelectColor(color);

        if (bookHighLight != null) {
            book.changeHighlightColor(bookHighLight, color);
            // The same type is passed as both the old and the new value, so only the colour
            // changes.
            layoutCore.editHighlightItem(bookHighLight.id, bookHighLight.getType(), bookHighLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.refreshIdea(bookHighLight);
            clearSelection();
        } else {
            if (book.addHighlight((String) null, color) < 0) APP.showToast(R.string.add_bookNote_isExist);
            clearSelection();
        }

        if (withColorEvent) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("color", String.valueOf(color));
            BEvent.event("ps_color", params);
            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    private void preloadCoreResource(String coreResPath, boolean isRecyle, boolean share) {
    }

    private void showErrorReportDialog() {
        // The map keys 0 to 5 are the list positions, and the position picked is sent as the error
        // type.
        Map<Integer, String> map = new ArrayMap<>();
        map.put(0, APP.getString(R.string.book_error_font));
        map.put(1, APP.getString(R.string.book_error_content));
        map.put(2, APP.getString(R.string.book_error_chapSort));
        map.put(3, APP.getString(R.string.book_error_ad));
        map.put(4, APP.getString(R.string.book_error_contentTitle));
        map.put(5, APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                mListDialogHelper.updateView(position);
                if (bookHighLight != null)
                    reportError(position, bookHighLight.summary);
                else
                    reportError(position, layoutCore.getHighlightContent(-1, 0));
            }
        };
        AlertDialog dialog = mListDialogHelper.buildDialogSys(getActivity(),
                listener, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog drops the selection whether or not a report was sent.
                        clearSelection();
                        hideNavigationBarIfIdle();
                    }
                });

        dialog.show();
    }

    private boolean exitIfSdcardUnavailable() {
        // A book on internal storage never needs the SD card. Other books close the reader when
        // Util.toastSdcard reports the card as unavailable.
        boolean isInternalBook = false;
        if (book != null) {
            isInternalBook = PATH.isInternalBook(book.getBookItem().mFile);
        }
        if (!isInternalBook && Util.toastSdcard()) {
            finish();
            return true;
        }
        return false;
    }

    private boolean isPanelShowing() {
        // The panel counts as showing only when the gesture handler exists and says so itself.
        return bookCallback != null && bookCallback.isShowing();
    }

    /**
     * Acts only while the read menu is hidden. FULLSCREEN and FORCE_NOT_FULLSCREEN contradict each
     * other, so each branch clears one before setting the other.
     */
    private void applySystemBarState() {
        boolean flag = mControl.hasShowMenu();

        if (flag == false) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                systemBarTintManager = SystemBarUtil.getSystemBar(getActivity(), true);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                SystemBarUtil.setSystemBarNoFull(getActivity());
            }
        }

    }

    private boolean isImmersive2() {

        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    private void restoreScreenOn() {
        scheduleRestReminder();
        scheduleIdleTimer();
        try {
            // The system screen-off timeout is read again on each call so that a change made in
            // system settings while reading is picked up. Any failure, including a missing
            // activity, is caught and logged so that the timers above stay scheduled.
            activity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

            activity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void pauseRestReminder() {
        cancelRestReminder();
    }

    /**
     * Message 454 fires after 10 minutes (600,000 ms) without a reschedule. Any earlier pending
     * one is removed first, so each call restarts the countdown. Running TTS leaves none pending.
     */
    private void scheduleIdleTimer() {

        if (!ideaEnabled) {
            getHandler().removeMessages(454);
            if (!ttsController.isRunning()) {
                getHandler().sendEmptyMessageDelayed(454, 600000L);
            }
        }
    }

    private void cancelIdleTimer() {

        getHandler().removeMessages(454);
    }

    /**
     * Schedules message 451 after mRestMindTime minutes. For example, 30 gives 60 * 1000 * 30 =
     * 1,800,000 ms. rstTime is a long, so the product does not overflow int for large settings. A
     * value of 0 or less, or running TTS, leaves no reminder pending.
     */
    private void scheduleRestReminder() {

        if (!ideaEnabled) {
            // Removing first keeps at most one pending 451, so rescheduling restarts the countdown
            // instead of stacking reminders.
            getHandler().removeMessages(451);

            long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;

            if (rstTime > 0 && !ttsController.isRunning())
                getHandler().sendEmptyMessageDelayed(451, 60 * 1000 * rstTime);
        }
    }

    private void cancelRestReminder() {

        getHandler().removeMessages(451);
    }

    /**
     * Schedules message 456 for whatever remains of a 10 minute (600,000 ms) window after
     * startTime. For example, startTime 150,000 gives 450,000 ms. A startTime past 600,000 is
     * floored to 0, so the message fires at once. Nothing is scheduled while ideaEnabled or
     * isAdInitialized is set, or while TTS runs.
     */
    private void scheduleReadingTimer() {

        if (!ideaEnabled && !isAdInitialized) {
            getHandler().removeMessages(456);

            long tt = 600000L - startTime;
            if (tt < 0) {
                tt = 0;
            }
            if (tt > 600000L - startTime) {
                tt = 600000L - startTime;
            }

            if (!ttsController.isRunning())
                getHandler().sendEmptyMessageDelayed(456, tt);// 10
            // 分钟
            // 一次
        }
    }

    private void cancelReadingTimer() {
        getHandler().removeMessages(456);
    }

    /**
     * Dismissing also drops the reference, so the next use creates a new window. hidePendingWindow
     * keeps it for reuse.
     */
    private void dismissPendingWindow() {

        if (videoWindow != null && videoWindow.isShowing())
            videoWindow.dismiss();
        videoWindow = null;
    }

    private void hidePendingWindow() {
        if (videoWindow != null && videoWindow.isShowing())
            videoWindow.hide();
    }

    /**
     * The reference is cleared even when it was already null, so a released navigator is never
     * reused.
     */
    private void releaseChapterWindow() {
        if (audioWindow != null)
            audioWindow.release();
        audioWindow = null;
    }


    /**
     * Shows the missing-fonts tip at most once per day: the date of the last display is stored
     * under "showLostFonts". The tip appears only when no zoom, video or audio window is present
     * and no other window is shown. At least one non-empty font name is required, so an array of
     * only empty or null entries shows nothing.
     */
    private void showLostFontsTip(String[] fonts) {
        if (fonts == null) {
            return;
        }
        if (bookCallback == null && videoWindow == null && audioWindow == null) {
            int showLostFonts = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
            if (!Util.isToday(showLostFonts)) {
                boolean show = false;
                for (int i = 0; i < fonts.length; i++) {
                    if (!TextUtils.isEmpty(fonts[i])) {
                        show = true;
                        break;
                    }
                }
                if (show && !mControl.hasShowWindow()) {
                    // The date is stored before the window is shown, so a tip that is closed
                    // without a click still counts for today.
                    SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
                    WindowGravity win = new WindowGravity(getActivity().getApplicationContext());
                    View view = LayoutInflater.from(getActivity().getApplicationContext())
                            .inflate(R.layout.read_fonts_download, null);
                    win.setBodyView(view);
                    win.setBodyGravity(Gravity.BOTTOM);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mControl.dissmiss(900000004);
                            // The 300 ms delay lets the dismissed window go away before the font
                            // plugin opens.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Plugin.startFont(getActivity(), null,
                                            18);
                                }
                            }, 300);

                        }
                    });
                    win.setButtomBackground(R.drawable.bg_bar_buttom);
                    mControl.show(900000004, win);
                }
            }
        }
    }

    /**
     * Does nothing when there is no searcher. Background reading task time is paused while the
     * search window is open and resumed when any window closes.
     */
    private void showSearchWindow() {
        if (searcher != null) {
            final WindowReadSearch win = new WindowReadSearch(getActivity(), searcher);
            win.isImmersive = isImmersive2();
            win.mIsScreenPortrait = activity != null && APP.isScreenPortrait;
            win.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {
                    bookTask.pause();
                }

                @Override
                public void onClosed(int id) {
                    // onClosed may report another window's id. Only this window's own close exits
                    // the searcher and hides the keyboard.
                    if (id == win.getId()) {
                        try {
                            if (searcher != null) {
                                searcher.exit();
                            }
                            win.hideInput();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    bookTask.resume();
                }
            });
            mControl.show(800000000, win);
            // Padding is applied after show(). In immersive mode it reserves the navigation bar
            // height.
            win.setContentPadding(win.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
            win.loadSearchRecord();
            win.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, android.view.View v,
                                        int position, long id) {
                    // The searcher is exited and the list closed before jumping. The highlight is
                    // then entered with the same keywords, so the jumped-to page shows the match,
                    // and the quick bar allows stepping to the next or previous result.
                    win.hideInput();
                    SystemBarUtil.closeNavigationBar(getActivity());
                    if (searcher != null) {
                        searcher.exit();
                    }

                    mControl.dissmiss(win.getId());
                    SearchItem si = (SearchItem) win.mSearchBaseAdapter.getItem(position);
                    if (si != null) {
                        searcher.setSelectPosition(position);
                        layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
                        book.jumpToPosition(si.mSearchPositionS);
                        showQuickSearchWindow();

                    }
                }

            });
        }

    }

    /**
     * The quick search bar ends search highlighting and refreshes the page when it closes. A null
     * view from the rect listener means close. Next and previous are ignored once the searcher is
     * gone.
     */
    private void showQuickSearchWindow() {
        WindowReadQuick win = new WindowReadQuick(
                getActivity().getApplicationContext());

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                if (win.getId() == id) {
                    layoutCore.exitSearchHighlight();
                    scheduleRefresh();
                }
            }
        });
        win.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == null) {
                    win.close();
                } else {
                    int id = v.getId();
                    if (R.id.search_quick == id) {
                        win.close();
                        showSearchWindow();
                    } else if (R.id.search_next == id && searcher != null) {
                        searcher.gotoNextPage();
                    } else if (R.id.search_prev == id && searcher != null) {
                        searcher.gotoPrevPage();
                    }
                }
            }
        });
        mControl.show(900000002, win);
        // Posted so that the navigation bar is closed after the window show has been processed.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

    }


    /**
     * Outside multi-window the video window is only hidden, so it keeps its state. In multi-window
     * it is dismissed, or the zoom window is dismissed if no video window is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!activity.isInMultiWindow()) {
            hidePendingWindow();
        } else if (videoWindow != null && videoWindow.isShowing()) {
            videoWindow.dismiss();
        } else if (bookCallback != null && bookCallback.isShowing()) {
            bookCallback.dismiss();
        }
        // Touch listeners are set up now and again after 500 ms, once the new layout has settled.
        // Message 910038 follows after 100 ms. Any text selection is cleared because its positions
        // belong to the old layout.
        initTouchListeners();
        getHandler().sendEmptyMessageDelayed(910038, 100);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);
        if (videoWindow != null) {
            videoWindow.refresh(0);
        }
        if (viewHighLight != null)
            clearSelection();

        if (readWidget != null) {
            readWidget.onConfigurationChanged(newConfig);
        }
        hideNavigationBarIfIdle();
        if (APP.isInMultiWindowMode && mBrowserLayout != null) {
            mBrowserLayout.onConfigurationChanged(newConfig);
        }
        // super is called last, after the reader state above has been adjusted for the new
        // configuration.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 多窗口（分屏）模式更改时的回调
     *
     * @param isInMultiWindowMode boolean 是否处于分屏模式
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Open video and zoom windows are always dismissed here. Menu icons are rebuilt only if a
        // window is currently shown.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (videoWindow != null && videoWindow.isShowing()) {
            videoWindow.dismiss();
        }
        if (bookCallback != null && bookCallback.isShowing()) {
            bookCallback.dismiss();
        }
        refreshMultiWindowMenu();
        if (readWidget != null) {
            readWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    /**
     * 分屏时刷新图标
     */
    private void refreshMultiWindowMenu() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isImmersive2());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }


    /**
     * Without a loaded book the bundle stays empty, but the gift page is still launched whenever
     * an activity is attached. 8457 is the request code for the result.
     */
    private void openSendGiftPage() {
        Bundle bd = new Bundle();
        if (book != null && book.getBookItem() != null && book.getBookItem() != null) {
            bd.putString("id", String.valueOf(book.getBookItem().mBookID));
            bd.putInt("chapterId", book.getCurrentChapterId());
            bd.putInt("fromType", 2);
            bd.putString("name", book.getBookItem().mName);
            dm.EventReporter.reportSendGift(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
        if (getActivity() != null) {
            PluginLauncher.launch(true, getActivity(), PluginLauncher.getPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment", bd, 8457, true);
        }
    }

    /**
     * Report parameters, including the full text of the current page, are sorted into a POST body
     * instead of being placed in the URL.
     */
    private void openBookReport() {
        String bookName = getBookName();
        String bookChapter = getCurrentChapterName();
        String bookContent = layoutCore.getPageContent();
        Map<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("bid", getBookIdString());// 书籍id
        urlParams.put("bname", bookName);// 书名
        urlParams.put("btype", "1");// 书籍资源类型
        urlParams.put("cid", String.valueOf(getCurrentChapterId()));// 章节id
        urlParams.put("cname", bookChapter);// 章节名
        urlParams.put("content", bookContent);// 本页内容
        Bundle bd = new Bundle();
        bd.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bd.putString("postData", Util.getSortedParamStr(urlParams));
        bd.putBoolean("newActivity", true);
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = getBookName();
        mapData.page_key = getBookIdString();
        mapData.cli_res_type = "report";
        mapData.cli_res_name = "举报";
        mapData.block_id = "window";
        mapData.block_pos = "查看更多弹窗";
        Util.clickEvent(mapData);
        PluginLauncher.launch(true, getActivity(), URL.URL_BOOK_REPORT, bd, -1, true);
    }

    /**
     * A failed analytics event is swallowed, so it never blocks navigation.
     */
    private void openMoreFreeBooks(boolean isClickSubTitle) {
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", book.getBookItem().mBookID + "");
            map.put("cid", core.getPositionChapIndex(layoutCore.getPosition()) + "");
            BEvent.event("bkov01", map);
        } catch (Exception e) {}
        try {
            String url = URL.appendURLParam(URL.URL_MORE_BOOK_FREE + book.getBookItem().mBookID + "&bn=" + URLEncoder.encode(book.getBookItem().mName, "UTF-8"));
            // The return URL is reset on each call and is set only for a cloud book. isCloudBook
            // is then cleared, so only the first navigation after a cloud open records it.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (isCloudBook) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            isCloudBook = false;
            EntranceHelper.gotoBookStore(url, "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and shows the dialog on the UI thread, so callers may be on any thread. The
     * getActivity() result is cast to ActivityBase. In the footer callback, which 11 is the buy
     * button and 12 is cancel.
     */
    public void showVipBuyDialog(final boolean isSuperVip, final int isVipUser, final int isVipBook) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialogController alertDialogController = ((ActivityBase) getActivity()).getAlertDialogController();
                ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(view);
                TextView textView = (TextView) view.findViewById(R.id.alert_vip_buy);
                alertDialogController.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object o) {
                        switch (which) {
                            case 12:
                                // A cancel click is reported only for the super VIP dialog.
                                if (isSuperVip){
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "cancel";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }
                                break;
                            case 11:
                                // With 0/1 flags, isVipUser & isVipBook is 1 only when both are 1.
                                // For example, 1 & 0 = 0.
                                buyChapter(isVipUser & isVipBook);
                                if (!isSuperVip){
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }else{
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                textView.setText(isSuperVip ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip));
                alertDialogController.showDialog(getActivity(), view, isSuperVip ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title), getString(R.string.cancel), getString(R.string.vip_buy_yes), true);
                // The exposure event is sent each time the dialog is shown, with a block name that
                // matches the dialog variant.
                if (!isSuperVip){
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "reading";
                    mapData.page_name = mPresenter.getBookName();
                    mapData.page_key = mPresenter.getBookId();
                    mapData.cli_res_type = "expose";
                    mapData.block_type = "window";
                    mapData.block_name = "vip购买书籍弹窗";
                    Util.showEvent(mapData);
                }else{
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "reading";
                    mapData.page_name = mPresenter.getBookName();
                    mapData.page_key = mPresenter.getBookId();
                    mapData.cli_res_type = "expose";
                    mapData.block_type = "window";
                    mapData.block_name = "svip购买书籍弹窗";
                    Util.showEvent(mapData);
                }
            }
        });
    }

    public void buyChapter(int vBuy)
    {

        openFeePage(vBuy, false);
    }

    /**
     * Opens the chapter pack purchase page. With no network (net type -1) it shows a toast and
     * returns; nothing is started or logged.
     */
    public void openFeePage(int vBuy, boolean isDownLoadChap)
    {
        if (Device.getNetType() == -1)
        {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        int bookID = layoutCore.getBookProperty().getBookId();
        String url = null;
        if (isCloudBook())
        {
            // The catalog index is 0-based and the server chapter id is 1-based. With index 4, the
            // scan starts at chapter 5.
            int chapID = book.getChapterIndex() + 1;
            if (layoutCore.isHtmlFeePageCur()) 
            {
                chapID = book.getChapterIndex() + 1;
            }
            
            // Moves ahead to the first chapter that still needs downloading (checked at id - 1,
            // the 0-based index). If none needs it, the loop stops at the chapter count.
            for (; book.getChapterCount() > chapID; ++chapID)
            {
                boolean isLocal = ((TxtBook) book).needDownload(chapID - 1);
                if (isLocal)
                    break;
            }
            
            // Marks a pack order as in progress, so the result of the fee activity can be tied
            // back to it.
            isChapPackPending = true;
            String pk;
            if (isDownLoadChap)
            {
                pk = "client_downchapter";
            } else
                pk = "client_bkOrder";
            url = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + chapID + "&pk=" + pk + "&pca=ReadMenu&vBuy=" + vBuy;
        } else
        {
            // Non-cloud books take the chapter from the engine position, also converted to
            // 1-based.
            int chapID = core.getPositionChapIndex(layoutCore.getPosition()) + 1;
            String tempPath = PATH.getChapDir();
            File chapDir = new File(tempPath);
            // Without the chapter cache directory no chapter file can be checked, so the order is
            // not opened.
            if (!chapDir.exists())
            {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // Skips chapters the engine does not report missing, and stops at the first missing
            // chapter with no cached file.
            for (; book.getChapterCount() > chapID; ++chapID)
            {
                tempPath = PATH.getChapPathName(bookID, chapID);
                LOG.I("LOG", "bookID:" + bookID + " chapID:" + chapID);
                boolean isNeedChapter = layoutCore.isMissingChap(chapID);
                if (!isNeedChapter)
                    continue;
                File chapFile = new File(tempPath);
                if (!chapFile.exists())
                {
                    break;
                }
            }
            // chapID is already 1-based here, so it is sent as cid as on the cloud path.
            url = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + chapID + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + vBuy;
        }

        BookCityWindowManager.getInstance().setBookCityLinkListener(mBookCityLinkListener);
        intent.putExtra("feeUrl", url);
        // Request code 4096 identifies the fee page result. The override below also pauses reading
        // timing.
        startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
        Map<String, String> tempParam = new ArrayMap<String, String>();
        tempParam.put("page_type", "reading");
        tempParam.put("page_key", bookId);
        tempParam.put("cli_res_type", "buy");
        BEvent.clickEvent(tempParam, true, null);
    }

    /**
     * Cloud books are those whose item type is 24; they are the only ones cast to TxtBook for
     * download checks.
     */
    private boolean isCloudBook()
    {
        return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
    }

    private void loadCloudBookmarks()
    {
        NoteSyncManager.getInstance().syncBookMarks(layoutCore, book.getBookItem().mID, new CloudBookmarkCallback()
        {
            @Override
            public void onLoaded(ArrayList vecs)
            {
                // Bookmark results can arrive off the main thread, so the highlighter and page
                // refresh are posted to the handler.
                getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (highLighter != null && book != null)
                        {
                            highLighter.setBookMarks(book.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                int size = vecs == null ? 0 : vecs.size();
                // The fragment may have been torn down while the sync ran; then the cloud progress
                // is dropped.
                if (layoutCore == null || book == null)
                    return;
                if (size > 0)
                {
                    // Only the first returned record is used as cloud reading progress. Message
                    // 2006 asks the handler to compare it with the local position.
                    cloudNoteRsp = (CloudNoteRsp) vecs.get(0);
                    isCloudChecking = false;
                    if (getHandler() != null)
                    {
                        getHandler().sendEmptyMessage(2006);
                    }
                }
            }

            @Override
            public void onError(int warning)
            {
            }
        });
    }

    /**
     * Offers to jump to the cloud reading position only when it lies ahead of the local one. The
     * isCloudChecking flag makes sure the prompt is shown at most once per record.
     */
    private void checkCloudProgress()
    {

        if (layoutCore != null && cloudNoteRsp != null && !isCloudChecking)
        {
            // Cloud books need sync permission first. This returns before the checking flag is
            // set, so a later call can retry.
            if (isCloudBook() && !isCloudSyncAllowed)
                return;
            isCloudChecking = true;
            
            // Temporary chapter positions and empty positions cannot be compared, so the record is
            // skipped.
            if (layoutCore.isTempChapterPosition(cloudNoteRsp.readPosition) || StringUtil.isEmpty(cloudNoteRsp.readPosition) || StringUtil.isEmpty(layoutCore.getPosition()))
            {
                return;
            }
            if (layoutCore.isPositionInCurPage(cloudNoteRsp.readPosition))
            {
                return;
            }
            // A negative result means the local position is before the cloud one. No prompt is
            // shown while TTS is playing or the activity is finishing.
            int com = core.comparePosition(layoutCore.getPosition(), cloudNoteRsp.readPosition);
            if (com < 0 && (ttsController==null||!ttsController.isStatus(TTSStatus.Play)) && !isFinishing())
            {
                View rootV = (View) frameLayout.getParent();
                int childCount1 = 0;
                // childCount2 starts at 1 so a missing parent counts as "nothing stacked over the
                // reader". Any extra child or an open menu window blocks the prompt.
                int childCount2 = 1;
                View decorVV = getActivity().getWindow().getDecorView();
                if (decorVV != null && decorVV instanceof ViewGroup)
                {
                    childCount1 = ((ViewGroup) decorVV).getChildCount();
                }
                if (rootV != null && rootV instanceof ViewGroup)
                {
                    childCount2 = ((ViewGroup) rootV).getChildCount();
                }
                if (childCount2 <= 1 && (mControl == null || !mControl.hasShowWindow()) && cloudNoteRsp != null)
                {
                    // The night variant of the message string is chosen to match the current
                    // theme.
                    int getstr = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.string.cloud_load_book_sys_night
                            : R.string.cloud_load_book_sys;
                    String dateStr = null;
                    // Same-day timestamps show as "today", otherwise as a date; the time of day is
                    // always added.
                    if (Util.compareToday(cloudNoteRsp.timestamp, System.currentTimeMillis()))
                    {
                        dateStr = getString(R.string.today);
                    } else
                    {
                        dateStr = Util.getyyyy_MM_dd(cloudNoteRsp.timestamp);
                    }
                    if (!StringUtil.isEmpty(cloudNoteRsp.readPosition))
                    {
                        String chapName = layoutCore.getChapterNameByPosition(cloudNoteRsp.readPosition);
                        LOG.I("LOG", "rsp.mReadpostion:" + cloudNoteRsp.readPosition + " chapName:" + chapName);
                        if (StringUtil.isEmpty(chapName))
                        {
                            chapName = APP.getString(R.string.chap_name_none);
                        }
                        // Fills the format arguments in this order: date, time, device name (with
                        // a fallback when empty), chapter name. The text is parsed as HTML.
                        String ret = String.format(getString(getstr), dateStr, Util.getHH_mm(cloudNoteRsp.timestamp),
                                StringUtil.isEmpty(cloudNoteRsp.deviceName) ? getString(R.string.device_none) : cloudNoteRsp.deviceName, chapName);
                        Spanned spanned = Html.fromHtml(ret);

                        activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener()
                        {
                            @Override
                            public void onEvent(int what, Object object)
                            {
                                // Event 1 leaves the prompt without clearing anything. Event 11
                                // jumps to the cloud position. Any other event just clears and
                                // closes.
                                if (what == 1)
                                {
                                    return;
                                }
                                boolean toChapter = what == 11;
                                if (toChapter)
                                {

                                    if (layoutCore != null && cloudNoteRsp != null)
                                    {
                                        layoutCore.onGotoPosition(cloudNoteRsp.readPosition);
                                    }
                                }
                                clearSelection();
                                if (mControl != null)
                                {
                                    mControl.dissmiss(900000003);
                                }
                                // The record is cleared once handled, so the same progress is not
                                // offered again.
                                cloudNoteRsp = null;

                            }

                        });
                        View contentView = DefaultView.getDefaultContent("", new SpannableStringBuilder(spanned));
                        activity.getAlertDialogController().showDialog(getActivity(), contentView,
                                APP.getString(R.string.syc_read_progress), false, false);

                    }

                }

            }

        }
    }


    // Dismisses a menu window and notifies the read menu helper
    private void dismissMenuWindow(int viewId)
    {
        mControl.dissmiss(viewId);
        if (readMenuHelper != null)
        {
            readMenuHelper.onMenuDismiss();
        }
    }


    private void showGuide(String source)
    {
        // Shown only when GuideManager allows the "guideOld19" guide for key 1001; the helper is
        // created on first use.
        if (GuideManager.shouldShow("guideOld19", 1001))
        {
            if (guideHelper == null)
            {
                guideHelper = new GuideHelper();
            }
            guideHelper.show(getActivity(), frameLayout, "guideOld19");
        }
    }

    /**
     * Returns true when a chapter cache download is running for this book, after asking whether to
     * cancel it and exit. Cloud books use the chap pack task manager keyed by book id; others use
     * the ebk manager keyed by file path.
     */
    private boolean confirmExitWithCache()
    {
        BookItem bi = book == null ? null : book.getBookItem();
        // A missing book item falls back to the fragment's hash code and book id "0", so the task
        // lookups still get a key.
        String bookFile = bi == null ? String.valueOf(hashCode()) : bi.mFile;
        String bid = ChapPackKeys.getTaskKey(bi == null ? "0" : String.valueOf(bi.mBookID));
        boolean has = false;
        if (isCloudBook())
        {
            has = ChapPackTaskManager.getInstance().hasTask(bid);
        } else
        {
            has = EbkTaskManager.getInstance().hasTask(bookFile);
        }
        if (has)
        {
            APP.showDialog(getString(R.string.exit_reading), APP.getString(R.string.chap_download_cache_tip),
                    R.array.chap_cache_download, new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int type, Object object)
                        {
                            switch (type)
                            {
                                // Event 12 cancels the download and exits. Other choices leave the
                                // reader open.
                                case 12:
                                    if (isCloudBook())
                                    {
                                        ChapPackTaskManager.getInstance().cancelTask(bid);
                                    } else
                                    {
                                        EbkTaskManager.getInstance().cancelTask(bookFile);
                                    }
                                    exitReader();
                                    break;
                            }
                        }
                    }, null);

        }
        return has;
    }

    /**
     * Creates a web window, attaches it hidden (GONE) to the activity content and registers it
     * under window type 4. The window manager decides when to show it.
     */
    public void showWebWindow(String url)
    {
        webWindow = new CommonWindow(getActivity());
        webWindow.setSize(3);
        webWindow.setAnimationListener(mWindowEventListener);
        webWindow.setIClickCloseIconListener(new CloseIconListener()
        {

            @Override
            public void onClickClose()
            {
                BookCityWindowManager.getInstance().removeWindow(4, webWindow);
            }
        });
        webView = webWindow.getWebView();
        webView.setmIWbViewProgListener(mWebEventListener);
        webView.loadUrl(url);
        BookCityWindowManager.getInstance().setJsCallbackListener(mJsCallbackListener);
        FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        webWindow.setVisibility(View.GONE);
        getActivity().addContentView(webWindow, viewLayoutParams);
        BookCityWindowManager.getInstance().addWindow(4, webWindow);
    }

    /**
     * Detaches the window and drops the JS callback, so the removed web view no longer receives
     * calls.
     */
    private void removeWebWindow()
    {
        if (webWindow != null)
        {
            ViewGroup parent = (ViewGroup) webWindow.getParent();
            if (parent != null)
            {
                parent.removeView(webWindow);
            }
        }
        webWindow = null;
        webView = null;
        BookCityWindowManager.getInstance().setJsCallbackListener((JsCallbackListener) null);
    }

    private void openBbs()
    {
        // The 250 ms delay lets the menu close first. The lambda reads book and layoutCore when it
        // runs, not when it is posted.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                params.put("bid", String.valueOf(book.getBookItem().mBookID));
                params.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", params);
                int cid = getCurrentChapterId();
                String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID + "&cid=" + cid
                        + "&pk=client_readMenu";
                EntranceHelper.openUrl(getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * Returns the 1-based id of the current catalog item, or -1 when there is none or it is not a
     * ChapterItem.
     */
    public int getCurrentChapterId()
    {
        Object obj = layoutCore.getCatalogItemCur();
        int currentChapterId = -1;
        if (obj == null)
        {
            return currentChapterId;
        }
        if (obj instanceof ChapterItem)
        {
            ChapterItem mChapterItem = (ChapterItem) obj;
            currentChapterId = mChapterItem.getId() + 1;
        }
        return currentChapterId;
    }

    /**
     * Returns an empty string when no ChapterItem is current.
     */
    public String getCurrentChapterName()
    {
        Object obj = layoutCore.getCatalogItemCur();
        String currentChapterName = "";
        if (obj == null)
        {
            return currentChapterName;
        }
        if (obj instanceof ChapterItem)
        {
            ChapterItem mChapterItem = (ChapterItem) obj;
            currentChapterName = mChapterItem.getName();
        }
        return currentChapterName;
    }


    /**
     * When the range ends in a later chapter, the end ratio is set to 1 so the count covers the
     * rest of this chapter. The id is 1-based, and any failure gives a count of 0.
     */
    @Override
    public String onLoadInformationIdeaCountEvent(int chapID, float startPer, int endLeafIndex, float endRadio)
    {
        if (chapID != endLeafIndex)
        {

            endRadio = 1;
        }
        int count = 0;
        try {
            count = ideaManager.getIdeaCount(chapID + 1, startPer, endRadio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(count);
    }

    @Override
    public void onNightChanged()
    {
    }

    /**
     * Passes landscape orientation on as "disable_exit_anim", and stops reading timing while the
     * started activity is in front.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {

        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivityForResult(intent, requestCode);
        bookTask.setTiming(false);
    }



    @Override
    public void startActivity(Intent intent)
    {
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivity(intent);
    }

    /**
     * Every path here returns null, so no fee HTML page is produced. The checks only decide which
     * early return is taken.
     */
    @Override
    public JNIHtmlItem onLoadFeeHtml(final int currentChapId)
    {

        if (!isFeeChecked && book.getChapterIndex() != currentChapId)
        {
            return null;
        }
        if (this.isCloudBook() && !book.isFree() && ((TxtBook) book).needDownload(currentChapId))
        {
            if (FeeHelper.isInProgress(book.getBookItem().mBookID))
            {
                return null;
            }
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3)
            {
                return null;
            }
        } else
        {

            return null;
        }
        return null;
    }

    private boolean isFeeSupported()
    {

        return false;
    }

    /**
     * Shows the auto scroll tip at most three times per app version. The counter is seeded with
     * the version number and counts up to version + 3.
     */
    public void updateAutoScrollCount()
    {
        String appVersion = Device.APP_UPDATE_VERSION;
        // Throws NumberFormatException if the update version is not numeric.
        int count = Integer.parseInt(appVersion);

        int autoCount = SPHelperTemp.getInstance().getInt("AutoScrollNum", count);
        if (autoCount >= count && autoCount < count + 3)
        {
            ++autoCount;
            SPHelperTemp.getInstance().setInt("AutoScrollNum", autoCount);
            APP.showToast(R.string.tip_auto_scroll);

        }
    }

    public void restoreStatusBar()
    {

        // Only on API 18 (JELLY_BEAN_MR2) is the status bar brought back explicitly, and only when
        // the read config hides it.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
            {
                activity.showSystemStatusBar();
            }
        }

    }
    /**
     * Prefers plugin_dict2. plugin_dict is created and initialised only when plugin_dict2 is not
     * installed, which leaves dictPlugin2 null in the other case.
     */
    private void initDictPlugins()
    {
        dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2Installed())
        {
            dictPlugin.initDict();

        } else
        {

            dictPlugin2 = (DictPlugin2) PluginFactory.createPlugin("plugin_dict");
            if (isDictInstalled())
            {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }

        }

    }

    private boolean isDictInstalled()
    {
        // Counts as installed only when the plugin object exists, its plugin.meta file is present,
        // and isInstall agrees.
        return (dictPlugin2 != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin2.isInstall(0.0, false));
    }

    private boolean isDict2Installed()
    {
        return (dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dictPlugin.isInstall(0.0, false));
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage,
            boolean isNextFlip) {
        JNIHtmlItem result = null;
        // Ads are considered only when the privilege check fails, and only in portrait, outside
        // auto-scroll, without a vertical layout, outside multi-window mode, and in one of the
        // three listed page-turn effects.
        if (!PrivilegeManager.getInstance().isAvailable(true)) {
            int effectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            boolean flipCover = effectMode == Integer.parseInt(APP
                    .getString(com.vellelor.iReader.shiguang.R.string.pageturn_effect_page_value))
                    || effectMode == Integer.parseInt(APP
                    .getString(com.vellelor.iReader.shiguang.R.string.pageturn_effect_full_value))
                    || effectMode == Integer.parseInt(APP
                    .getString(com.vellelor.iReader.shiguang.R.string.pageturn_effect_null_value));
            if (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0
                    && !layoutCore.mIsAutoScrolling
                    // 分栏也不展示广告
                    && !ConfigMgr.getInstance().getReadConfig().mIsVLayout
                    // 多窗口不显示广告
                    && !APP.isInMultiWindowMode
                    // 翻页模式显示广告
                    && flipCover) {
                if (mPresenter != null) {
                    // The core passes a chapter index; the ad helpers expect a chapter id, so it
                    // is converted first.
                    int chapterId = book.getChapterIdByIndex(chapterIndex);
                    if (AdUtil.isLoadAd(adView, chapterId, pageIndex, isChapterLastPage, isNextFlip, getBookIdString())) {
                        AdUtil.loadAd(adView, chapterId, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(),
                                getBookName());
                    }
                    // 广告是否替换当前页面
                    if (AdUtil.isShowAdInsert(adView, chapterId, pageIndex, isChapterLastPage, isNextFlip,
                            getBookIdString())) {
                        result = AdUtil.getAdInsertHtml(adView);
                    }
                }
            }
        }
        return result;
    }

    public void reloadChapterHtml(int cid) {
        // Fee pages are reloaded only while the book is loaded; a missing or unloaded book returns
        // at once.
        if (!isBookLoaded()) {
            return;
        }
        // The reload is posted to the handler so that it runs after the current callback returns.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                int[] cids;
                // Here -1 means the current chapter and -2 means every chapter, which is passed on
                // as a null array. Any other value is taken as 1-based and converted to a 0-based
                // index, so cid 5 reloads index 4.
                if (cid == -1) { // 当前章节
                    cids = new int[]{
                            book.getChapterIndex()
                    };
                } else if (cid == -2) { // 全部刷新
                    cids = null;
                } else { // 指定章节
                    cids = new int[]{
                            cid - 1
                    };
                }
                // The page is redrawn only when the core reports that it actually replaced some
                // fee HTML.
                if (layoutCore.reloadFeeHtml(cids)) {
                    layoutCore.onRefreshPage(true);
                }
            }
        });
    }

    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }

    public boolean isBookLoaded() {
        return book != null && book.isLoaded();
    }

    public void hideNavigationBarIfIdle() {
        // The navigation bar is hidden only when none of these four windows is showing.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000)
                && !mControl.isShowing(800000000) && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    // Describes the state of both files around a rename, for error reports.
    private String buildRenameErrorMsg(String resFilePath, String newResPath, boolean isPreRename) {
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(isPreRename ? "Rename Before, " : "Rename After, ");
        File fileZero = new File(resFilePath);
        errorMsg.append("fileZero=");
        if (isPreRename) {
            errorMsg.append(resFilePath);
        }
        errorMsg.append(", isHidden=");
        errorMsg.append(fileZero.isHidden());
        errorMsg.append(", exists=");
        errorMsg.append(fileZero.exists());
        errorMsg.append(", canRead=");
        errorMsg.append(fileZero.canRead());
        errorMsg.append(", canWrite=");
        errorMsg.append(fileZero.canWrite());
        File fileNew = new File(newResPath);
        errorMsg.append(" \uff1b fileNew=");
        if (isPreRename) {
            errorMsg.append(newResPath);
        }
        errorMsg.append(", isHidden=");
        errorMsg.append(fileNew.isHidden());
        errorMsg.append(", exists=");
        errorMsg.append(fileNew.exists());
        errorMsg.append(", canRead=");
        errorMsg.append(fileNew.canRead());
        errorMsg.append(", canWrite=");
        errorMsg.append(fileNew.canWrite());
        return errorMsg.toString();
    }

    private void notifyDownloadFinished(int bookId, int chapterId, boolean needErrorInfo) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    private void handleDrmErrorNeedBuy(DrmResultInfo resultInfo) {
        // The progress dialog is hidden before either branch, since auto-order shows its own
        // progress and the other branch shows an alert.
        APP.hideProgressDialog();
        // For cloud books with auto-order, the chapter pack is downloaded without asking the user.
        if (isCloudBook() && FeeHelper.isAutoOrder(resultInfo.bookId)) {
            ChapPackDownloadCallback taskObserver = new ChapPackDownloadCallback() {
                @Override
                public void onTaskFinish(ObservableTask observable, boolean taskFinish, Object data) {
                    APP.hideProgressDialog();
                    if (taskFinish) {
                        // A book that never opened is reopened from scratch; an open one requests
                        // the chapter's DRM token again.
                        if (!BookBrowserFragment.this.bookReady) {
                            BookBrowserFragment.this.reopenBook();
                        } else if (BookBrowserFragment.this.book != null
                                && BookBrowserFragment.this.book.getBookItem() != null) {
                            BookBrowserFragment.this.openBookWithDrmToken(
                                    BookBrowserFragment.this.book.getBookItem().mBookID, resultInfo.chapterId, true);
                        } else {
                            BookBrowserFragment.this.drmErrorTag = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            BookBrowserFragment.this.notifyDownloadFinished(resultInfo.bookId,
                                    resultInfo.chapterId, false);
                            BookBrowserFragment.this.reloadChapterHtml(resultInfo.chapterId);
                        }
                    } else {
                        // On a failed download, auto-scroll stops so the reader does not keep
                        // paging into unpaid content.
                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            ChapFeeTracer.getInstance()
                    .append("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + resultInfo.bookId + ",chapter="
                    + resultInfo.chapterId);
            ChapPackDownloader.getInstance().download(resultInfo.bookId, resultInfo.chapterId, taskObserver, false);
        } else {
            String prompt;
            if (StringUtil.isEmpty(resultInfo.msg)) {
                prompt = getString(com.vellelor.iReader.shiguang.R.string.tip_openbook_fail_drm_usr_invalid);
            } else {
                prompt = resultInfo.msg;
            }
            ActivityBase activityBase = (ActivityBase) getActivity();
            activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object extInfo) {
                    // Event 13 on a dialog whose status is neither 1 nor 3 means read again. A
                    // cloud book restarts from position (0,0); a book of type 5 is reopened
                    // through the TXT activity.
                    if (event == 13 && 1 != resultInfo.mStatus && 3 != resultInfo.mStatus) {
                        Map<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("page_type", "reading");
                        eventMap.put("page_key", BookBrowserFragment.this.getBookIdString());
                        eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                        eventMap.put("cli_res_type", "read");
                        eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                        eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(eventMap, true, null);
                        if (BookBrowserFragment.this.isCloudBook()) {
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                BookBrowserFragment.this.book.setPosition(position);
                            }
                            BookBrowserFragment.this.reopenBook();
                        } else if (BookBrowserFragment.this.book.getBookType() == 5) {
                            BookBrowserFragment.this.activity.openBook(
                                    BookBrowserFragment.this.book.getBookItem().mBookID,
                                    BookBrowserFragment.this.bookPath);
                        }
                    } else if (event == 13) {
                        Map<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("page_type", "reading");
                        eventMap.put("page_key", BookBrowserFragment.this.getBookIdString());
                        eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                        eventMap.put("cli_res_type", "buy_vip");
                        eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                        eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(eventMap, true, null);
                        BookBrowserFragment.this.isVipJumping = true;
                        if (BookBrowserFragment.this.isCloudBook()) {
                            BookBrowserFragment.this.drmFailChapterId = resultInfo.chapterId;
                        }
                        String vipUrl = Util.pinUrlParam(URL.appendURLParamNoSign(VipUrls.VIP_CENTER),
                                "pk=CLI_my_vip&pca=reading");
                        EntranceHelper.openUrl(BookBrowserFragment.this.getActivity(), vipUrl, false, false);
                    } else {
                        // Event 11 is the confirm button. On a single-button dialog it only
                        // acknowledges; it never starts a purchase.
                        Boolean isConfirm = event == 11;
                        if (isConfirm && !BookBrowserFragment.this.isSingleBtnDialog) {
                            Map<String, String> eventMap = new ArrayMap<>();
                            eventMap.put("page_type", "reading");
                            eventMap.put("page_key", BookBrowserFragment.this.getBookIdString());
                            eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                            eventMap.put("cli_res_type", "buy");
                            eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                            eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(eventMap, true, null);
                            // When Device.getNetType() returns -1 the purchase is not attempted and the
                            // reader exits with fail code 10.
                            if (Device.getNetType() == -1) {
                                BookBrowserFragment.this.finishWithFailCode(10);
                                if (!BookBrowserFragment.this.isCloudBook()
                                        || !BookBrowserFragment.this.bookReady) {
                                    BookBrowserFragment.this.finish();
                                }
                            } else {
                                // needResumeDrm marks that the DRM check should run again once the
                                // purchase flow returns.
                                BookBrowserFragment.this.needResumeDrm = true;
                                if (BookBrowserFragment.this.isCloudBook()) {
                                    BookBrowserFragment.this.drmFailChapterId = resultInfo.chapterId;
                                    APP.showProgressDialog(
                                            APP.getString(com.vellelor.iReader.shiguang.R.string.loading_order),
                                            new ChapPackDownloader.ChapterFeeCancelListener() {
                                        @Override
                                        public void onCancel(Object param) {
                                            // Cancelling the order download closes the reader only
                                            // if the book never opened.
                                            super.onCancel(param);
                                            if (!BookBrowserFragment.this.bookReady) {
                                                BookBrowserFragment.this.finish();
                                            }
                                        }
                                    }, null);
                                    ChapFeeTracer.getInstance()
                                            .append("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + resultInfo.bookId
                                            + ",chapter=" + resultInfo.chapterId);
                                    ChapPackDownloader.getInstance().download(resultInfo.bookId,
                                            resultInfo.chapterId, null, false);
                                } else {
                                    BookBrowserFragment.this.isBuyingBook = true;
                                    if (BookBrowserFragment.this.book != null
                                            && BookBrowserFragment.this.book.getBookItem() != null) {
                                        String strUrl = "iReaderEpub://book?bookid="
                                                + BookBrowserFragment.this.book.getBookItem().mBookID;
                                        BookBrowserFragment.this.feeJumper.openLink(
                                                BookBrowserFragment.this.getActivity(),
                                                BookBrowserFragment.this.book, strUrl);
                                    }
                                }
                            }
                        } else {
                            if (isConfirm && BookBrowserFragment.this.isSingleBtnDialog) {
                                Map<String, String> eventMap = new ArrayMap<>();
                                eventMap.put("page_type", "reading");
                                eventMap.put("page_key", BookBrowserFragment.this.getBookIdString());
                                eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                                eventMap.put("cli_res_type", "know");
                                eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(eventMap, true, null);
                            } else {
                                Map<String, String> eventMap = new ArrayMap<>();
                                eventMap.put("page_type", "reading");
                                eventMap.put("page_key", BookBrowserFragment.this.getBookIdString());
                                eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                                eventMap.put("cli_res_type", "cancel");
                                eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(eventMap, true, null);
                            }
                            if (!BookBrowserFragment.this.isCloudBook() || !BookBrowserFragment.this.bookReady) {
                                BookBrowserFragment.this.finish();
                            }
                            if (BookBrowserFragment.this.ttsController != null) {
                                BookBrowserFragment.this.ttsController.stop(BID.TTSStopBy.fee, true);
                            }
                            if (BookBrowserFragment.this.readMenuBar != null
                                    && BookBrowserFragment.this.readMenuBar.isShown()) {
                                BookBrowserFragment.this.readMenuBar.refreshChapUI();
                            }
                        }
                    }
                }
            });
            String leftBtn = getString(com.vellelor.iReader.shiguang.R.string.btn_cancel);
            String neutralBtn = "";
            String rightBtn = getString(com.vellelor.iReader.shiguang.R.string.drm_error_dialog_positive);
            // This is reset on every call, because the listener above reads it when the dialog is
            // answered.
            isSingleBtnDialog = false;
            // Status 1 shows no dialog at all: a toast appears and the reader closes.
            if (1 == resultInfo.mStatus) {
                APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.chapter_order_not_free_tips));
                finish();
            } else {
                if (3 == resultInfo.mStatus) {
                    leftBtn = "";
                    neutralBtn = "";
                    rightBtn = getString(com.vellelor.iReader.shiguang.R.string.drm_error_dialog_single_btn);
                    isSingleBtnDialog = true;
                } else if (!bookReady && !book.getBookItem().isMagazine()) {
                    APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.chapter_order_not_free_tips));
                    finish();
                    return;
                }
                // The exposure event is sent only when the dialog is actually shown.
                Map<String, String> eventMap = new ArrayMap<>();
                eventMap.put("page_type", "reading");
                eventMap.put("page_key", getBookIdString());
                eventMap.put("page_name", getBookName());
                eventMap.put("cli_res_type", "expose");
                eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                BEvent.showEvent(eventMap, true, null);
                activityBase.getAlertDialogController()
                        .showDialog(activityBase, prompt, getString(com.vellelor.iReader.shiguang.R.string.ask_tital),
                        leftBtn, neutralBtn, rightBtn, true, false);
            }
        }
    }

    private void resumeDrm() {
        // A cloud book that never opened goes through the open path again with the failing
        // chapter; an open one fetches the token for that chapter again. Other books fall back to
        // message 410.
        if (isCloudBook()) {
            if (!bookReady) {
                onBookOpened(drmFailChapterId);
            } else {
                ChapFeeTracer.getInstance().reset();
                ChapFeeTracer.getInstance().append("chapFee,resumeDrm,bookId=" + getBookIntId() + ",chapter="
                        + drmFailChapterId);
                openBookWithDrmToken(getBookIntId(), drmFailChapterId, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    public ArrayList<View> getTopViews() {
        ArrayList<View> list = new ArrayList<>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            list.add(readMenuBar.getTopView());
        }
        return list;
    }

    public ArrayList<View> getBottomViews() {
        ArrayList<View> list = new ArrayList<>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) {
            list.add(readMenuBar.getBottomView());
        }
        if (baseWindow != null && baseWindow.getBottomView() != null) {
            list.add(baseWindow.getBottomView());
        }
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) {
            list.add(autoScrollWindow.getBottomView());
        }
        if (topWindow != null && topWindow.getBottomView() != null) {
            list.add(topWindow.getBottomView());
        }
        if (customThemeWindow != null && customThemeWindow.getBottomView() != null) {
            list.add(customThemeWindow.getBottomView());
        }
        if (absWindow != null && absWindow.getBottomView() != null) {
            list.add(absWindow.getBottomView());
        }
        if (bottomWindow != null && bottomWindow.getBottomView() != null) {
            list.add(bottomWindow.getBottomView());
        }
        // Callers get null rather than an empty list when no window has a bottom view.
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    // Keeps the current window's bottom view at its first measured distance from the window's bottom.
    public void adjustBottomView(View decorView) {
        if (decorView != null && decorView.findViewById(android.R.id.content) != null && currentWindow != null
                && currentWindow.getBottomView() != null && bottomOffsetEnabled) {
            if (bottomOffset == 0) {
                // The offset is measured once, on the first call, while it is still 0; later calls
                // move the bottom view back to that same distance. If the first measurement itself
                // comes out as 0, it is taken again on every call.
                bottomOffset = currentWindow.getBottom() - currentWindow.getBottomView().getBottom();
            }
            int curBottom = currentWindow.getBottomView().getBottom();
            int toBottom = currentWindow.getBottom() - bottomOffset;
            // The view is shifted by the difference, so calling this repeatedly with an unchanged
            // layout moves it by 0.
            currentWindow.getBottomView().offsetTopAndBottom(toBottom - curBottom);
        }
    }

    private void saveIdeaBundle(Bundle b) {
        if (book == null || book.getBookItem() == null) {
            return;
        }

        IdeaDialog.open(b, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
    }

    public void showDeleteContentDialog() {
        // Guards against stacking the dialog twice while this fragment is alive.
        if (isDeleteDialogShown) {
            return;
        }
        // The per-book key must have been stored as true beforehand; its absence means the dialog
        // is not wanted for this book.
        boolean isCanShow = KeyValueDb.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIntId(), false);
        if (!isCanShow) {
            return;
        }
        if (getActivity() != null && getActivity() instanceof ActivityBase) {
            if (book instanceof TxtBook && !book.isUnsupported()) {
                isDeleteDialogShown = true;
                AlertDialogController dialogControl = ((ActivityBase) getActivity()).getAlertDialogController();
                final ViewGroup viewGroup = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
                Util.applyAlertDialogCenterMargin(viewGroup);
                ((TextView) viewGroup.findViewById(R.id.delete_content_show)).setText(R.string.read_chap_error_delete_content);
                final CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);
                // The CheckBox has already toggled itself when this runs, so "unshow" is reported
                // only when it becomes checked.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            reportClickEvent("unshow");
                        }
                    }
                });
                // Tapping the surrounding container toggles the box by hand; the report is sent
                // when it goes from unchecked to checked, matching the CheckBox's own listener.
                viewGroup.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!checkBox.isChecked()) {
                            reportClickEvent("unshow");
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                IDefaultFooterListener newListener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object msg) {
                        // Event 1 is ignored; 11 is the confirm button and every other event
                        // counts as cancel.
                        if (what == 1) {
                            return;
                        }
                        if (what == 11) {
                            // The reader is closed before the downloaded .zycp chapter files of
                            // this book are deleted.
                            finish();
                            File file = new File(PATH.getSerializedEpubBookDir(getBookIntId()));
                            if (file.isDirectory()) {
                                File[] files = file.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File file, String filename) {
                                        return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                                    }
                                });
                                for (File f : files) {
                                    f.delete();
                                    if (file.isFile() && file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            // After deleting, the key is removed so the dialog is not offered
                            // again for this book.
                            KeyValueDb.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                            reportClickEvent("confirm");
                        } else {
                            boolean isChecked = checkBox.isChecked();
                            // Cancelling with "don't show again" checked also removes the key;
                            // cancelling without it leaves the dialog eligible next time.
                            if (isChecked) {
                                KeyValueDb.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                            }
                            reportClickEvent("cancel");
                        }
                    }
                };
                dialogControl.setListenerResult(newListener);
                dialogControl.showDialogSingle(getActivity(), viewGroup, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);
            }

        }
    }

    private void reportClickEvent(String res_type) {
        // Without a book item there is no name or id to report, so nothing is sent.
        if (book == null || book.getBookItem() == null) {
            return;
        }
        ArrayMap<String, String> ext = new ArrayMap<String, String>();
        ext.put("page_type", "reading");
        ext.put("page_name", book.getBookItem().mName);
        ext.put("page_key", String.valueOf(book.getBookItem().mBookID));
        ext.put("cli_res_type", res_type);
        BEvent.clickEvent(ext, true, null);
    }

    public void setDiffScreenPadding(int diffStatusBarHeight[]) {
        diffScreenPadding = diffStatusBarHeight;
    }

    public void resetScroll() {
        if (book != null) {
            book.scrollTo(0.0F, 0.0F);
        }
    }

    /**
     * A book counts as invalid when it is missing, unsupported, has an over-status of 1 or has a
     * book id of 0.
     */
    private boolean isBookInvalid() {
        return book == null || book.getBookItem() == null || book.isUnsupported()
                || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0;
    }

    @Override
    public byte[] loadToken(int bookID, int chapterID) {
        // The token text is filled into tempSb by the provider, but chapterToken is only assigned
        // later on the UI thread, so it may still hold the previous chapter's token when this
        // method returns.
        final StringBuilder tempSb = new StringBuilder();
        byte[] ret = ChapterTokenProvider.loadToken(bookID, chapterID, tempSb);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                chapterToken = tempSb.toString();
            }
        });
        // The native layer receives the token bytes directly; the string copy is for UI-side use
        // only.
        return ret;
    }

    public ChapPackFee.Callback getChapPackFeeCallback() {
        return mBrowserLayout != null ? mBrowserLayout.getFeeCallback() : null;
    }

    public ChapPackDownloadCallback getChapPackDownloadCallback() {
        return mBrowserLayout != null ? mBrowserLayout.getDownloadCallback() : null;
    }

    private void handleChapPackFeeMessage(Message msg) {
        if (!isCloudBook() || msg.obj == null || !(msg.obj instanceof ChapPackFeeInfo)) {
            return;
        }

        ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) msg.obj;
        // A start after the end means there is nothing to buy in this range; the purchase is
        // reported as failed and the fee page is reopened.
        if (chapPackInfo.startIndex > chapPackInfo.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int maxIndex = layoutCore.getCatalogCount();
            // The fee page is only reopened when the start still lies within the catalog, i.e. not
            // past the last chapter.
            if (maxIndex > 0 && chapPackInfo.startIndex <= maxIndex) {
                // Close the dialog with this id first so the fee page does not open on top of it.
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                openFeePage(0, true);
            }
        } else {
            boolean isExistAll = false;
            if (!StringUtil.isEmpty(chapPackInfo.assetInfo)) {
                // Any parse failure leaves isExistAll false, so the pack is then downloaded
                // instead of the fee page being opened.
                try {
                    // assetInfo 为逗号分隔的 "起始章-结束章" 区间
                    String[] arrayAsset = chapPackInfo.assetInfo.split(",");
                    boolean isBreak = false;
                    for (String anArrayAsset : arrayAsset) {
                        String[] subAsset = anArrayAsset.split("-");
                        // Entries that are not exactly "start-end" are ignored rather than treated
                        // as an error.
                        if (subAsset.length != 2) {
                            continue;
                        }
                        int subEnd = Integer.parseInt(subAsset[1].trim());
                        // Ranges that end before the requested start cannot hold any needed
                        // chapter.
                        if (subEnd < chapPackInfo.startIndex) {
                            continue;
                        }

                        int subStart = Integer.parseInt(subAsset[0].trim());
                        if (subStart <= subEnd) {
                            // Start at whichever is later, the range start or the requested start,
                            // so chapters before startIndex are never checked.
                            int j = subStart > chapPackInfo.startIndex ? subStart : chapPackInfo.startIndex;
                            for (; j <= subEnd; j++) {
                                // assetInfo bounds are 1-based chapter numbers while
                                // needDownload takes a 0-based index, hence j - 1. For
                                // "3-5,8-10" with startIndex 4, indexes 3, 4, 7, 8 and 9 are
                                // checked.
                                if (((TxtBook) book).needDownload(j - 1)) {
                                    isBreak = true;
                                    break;
                                }
                            }
                        }

                        if (isBreak) {
                            break;
                        }
                    }

                    if (!isBreak) {
                        isExistAll = true;
                    } else {
                        isExistAll = false;
                    }
                } catch (Exception e) {
                }
            }

            // Download only when some chapter in the owned ranges is still missing locally;
            // otherwise every owned chapter is already present and the fee page is shown directly.
            if (!isExistAll) {
                ChapPackDownloader.getInstance().request(1, "", chapPackInfo, getChapPackDownloadCallback(), getChapPackFeeCallback());
            } else {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                openFeePage(0, true);
            }
        }
    }

    private void requestChapPackFee() {
        // Only cloud books with a pending chap-pack request are handled here.
        if (!isCloudBook() || !isChapPackPending || book == null) {
            return;
        }

        String taskKey = ChapPackKeys.getFeeTaskKey(getBookIdString());
        ChapPackTask task = ChapPackTaskManager.getInstance().getTask(taskKey);
        // A fee task or a download task already registered for this book means a request is in
        // flight, so no second one is started.
        if (null == task) {
            taskKey = ChapPackKeys.getDownloadTaskKey(getBookIdString());
            task = ChapPackTaskManager.getInstance().getTask(taskKey);
            if (null == task) {
                int chapId = book.getChapterIndex();
                // Scan forward from the current chapter (0-based) to the first chapter not present
                // locally. If none is missing, chapId ends at getChapterCount().
                while (chapId < book.getChapterCount()) {
                    if (((TxtBook) book).needDownload(chapId)) {
                        break;
                    }

                    chapId++;
                }

                // 找到第一个未下载的章节
                int requestStartChapId = chapId + 1;

                ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                chapPackInfo.bookId = getBookIntId();
                chapPackInfo.bookName = getBookName();
                // The 1-based start is one past the 0-based index found above: current chapter 2
                // with index 4 missing gives startIndex 5. When no chapter is missing it is
                // getChapterCount() + 1.
                chapPackInfo.startIndex = requestStartChapId;

                String feeUrl = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + getBookIdString());
                ChapPackDownloader.getInstance().request(1, feeUrl, chapPackInfo, getChapPackDownloadCallback(), getChapPackFeeCallback());
            }
        }
    }

    private void updateChapPackState() {
    }

    /**
     * Sends a "show" event for an ad block; nothing is sent when there is no book item.
     */
    private void reportChapAdShowEvent(String adId) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + book + " adId: " + adId);
        if (book != null && book.getBookItem() != null) {
            String bookId = "" + book.getBookItem().mBookID;
            String bookName = book.getBookItem().mName;
            Map<String, String> eventMap = new ArrayMap<String, String>();
            eventMap.put("page_type", "reading");
            eventMap.put("page_name", bookName);
            eventMap.put("page_key", bookId);
            eventMap.put("cli_res_type", "show");
            eventMap.put("block_type", "ad");
            eventMap.put("block_id", adId);
            BEvent.showEvent(eventMap, true, null);
            LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId);
        }
    }

    @Override
    public void setImgRect(RectF imgRect) {
        // A null rect is ignored, so the last non-null rect stays in place.
        if (imgRect != null) {
            this.imgRect = imgRect;
        }
    }

    public RectF getImgRect() {
        return imgRect;
    }

    /**
     * 更新权益状态下的 AdLayout
     */
    protected void refreshPrivilegeState() {
        // Ads are hidden only when a privilege is currently available; otherwise the ad layout is
        // left unchanged.
        boolean hasValidPrivilege = PrivilegeManager.getInstance().isAvailable(true);
        if (hasValidPrivilege) {
            refreshAdLayout();
            setAdVisibility(View.GONE, false);
        }
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return ACTION.getIntentFilter("com.torbedor.iReader.dj.privilegeBroadCast");
    }

    @Override
    protected void handlerReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            // Only the privilege broadcast is handled, and the VIP state is reloaded only when a
            // privilege is available.
            if ("com.torbedor.iReader.dj.privilegeBroadCast".equals(intent.getAction())) {
                if (PrivilegeManager.getInstance().isAvailable(true)) {
                    loadVipState();
                }

            }
        }
    }

    private static class IdeaHolder {
        public ViewGroup container;
        public TextView nickNameText;
        public AnimateCircleImageView avatarView;
        public ImageView privateIcon;
        public ImageView likeIcon;
        public ImageView authorIcon;
        public ImageView vipIcon;
        public TextView likeCountText;
        public TextView levelText;
        public TextView contentView; //书评内容
        public View divider; //分割线
        public TextView countAnimView;
        public String avatarPath;
    }

    /**
     * 想法列表适配器
     */
    public class IdeaListAdapter extends BaseAdapter {
        private AvatarClickListener clickListener = new AvatarClickListener();
        private ArrayList<IdeaItem> ideaList;
        private boolean isNight;
        private boolean isFromParagraphClick;

        public IdeaListAdapter(ArrayList<IdeaItem> list, boolean isNight, boolean isFromParagraphClick) {
            this.ideaList = list;
            this.isNight = isNight;
            this.isFromParagraphClick = isFromParagraphClick;
        }

        public void setNightMode(boolean isNight) {
            this.isNight = isNight;
        }

        /**
         * Page 1, or an empty current list, replaces the list; later pages append only items not
         * already present. An empty first page keeps the old items, while a null list clears
         * everything.
         */
        public synchronized void updateItems(ArrayList<IdeaItem> list, int pageNum) {
            if (list != null) {
                if (ideaList == null || ideaList.size() == 0 || pageNum == 1) {
                    if (list.size() > 0) {
                        // Cloned so later changes to the caller's list do not alter the adapter's
                        // data.
                        ideaList = (ArrayList<IdeaItem>) list.clone();
                    }
                } else {
                    ideaList.addAll(Util.getDifferent(ideaList, (ArrayList<IdeaItem>) list.clone()));
                }
            } else {
                ideaList = null;
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return ideaList == null ? 0 : ideaList.size();
        }

        /**
         * Returns the position rather than the IdeaItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final IdeaItem poplistItem = ideaList.get(position);
            IdeaHolder holder;
            if (convertView == null) {
                holder = new IdeaHolder();
                convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
                initViewHolder(holder, convertView);
            } else {
                // Relies on the recycled view's tag holding its IdeaHolder.
                holder = (IdeaHolder) convertView.getTag();
            }
            // Colors are set on every bind because recycled rows may come from the other theme.
            if (isNight) {
                holder.nickNameText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                holder.nickNameText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            holder.privateIcon.setVisibility(poplistItem.isPrivate() ? View.VISIBLE : View.INVISIBLE);

            // Level, VIP, like and author marks are shown only for public ideas opened from a
            // paragraph click.
            if (!poplistItem.isPrivate() && isFromParagraphClick) {
                holder.vipIcon.setVisibility(View.VISIBLE);
                holder.levelText.setVisibility(poplistItem.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.vipIcon.getLayoutParams();
                if (poplistItem.is_vip) {
                    holder.vipIcon.setImageResource(R.drawable.vip_list);
                    rl.rightMargin = Util.dipToPixel2(getActivity(), 5);
                } else {
                    holder.vipIcon.setImageDrawable(null);
                    rl.rightMargin = 0;
                }
                holder.levelText.setText("LV" + poplistItem.level);
                if (!TextUtils.isEmpty(poplistItem.getCycleId()) && !TextUtils.isEmpty(poplistItem.getTopicId())) {
                    holder.likeIcon.setVisibility(View.VISIBLE);
                    holder.likeCountText.setVisibility(View.VISIBLE);
                    if (poplistItem.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // Passing 0 removes ALIGN_PARENT_RIGHT that a recycled row may carry, so
                        // the author icon sits left of the like icon.
                        rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        rl1.addRule(RelativeLayout.LEFT_OF, holder.likeIcon.getId());
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (poplistItem.liked) {
                        holder.likeIcon.setImageResource(R.drawable.up_press);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.likeIcon.setImageResource(R.drawable.up_default);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                    }
                    holder.likeIcon.setClickable(true);
                    setupLikeButton(holder.likeIcon, holder.likeCountText, holder.countAnimView, poplistItem, position);
                    holder.likeCountText.setText(Util.getFormatNum(poplistItem.likeNum));
                    holder.levelText.setTag(poplistItem);
                    holder.vipIcon.setTag(poplistItem);
                    holder.levelText.setOnClickListener(clickListener);
                    holder.vipIcon.setOnClickListener(clickListener);
                } else {
                    holder.likeIcon.setVisibility(View.INVISIBLE);
                    holder.likeCountText.setVisibility(View.INVISIBLE);
                    if (poplistItem.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // Without the like icon the author icon is pinned to the right edge.
                        rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                holder.likeIcon.setVisibility(View.INVISIBLE);
                holder.likeCountText.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.vipIcon.setVisibility(View.INVISIBLE);
                holder.levelText.setVisibility(View.INVISIBLE);
            }
            holder.nickNameText.setText(poplistItem.getNickName());
            // The formatted remark is preferred when present.
            String content = poplistItem.getRemarkFormat() == null ? poplistItem.getRemark() : poplistItem.getRemarkFormat();
            holder.contentView.setText(content);
            // The divider is hidden only under the last row, and only when the list has fewer than
            // 15 items.
            holder.divider.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
            bindIdeaToHolder(holder, poplistItem);
            holder.nickNameText.setTag(poplistItem);
            holder.avatarView.setTag(poplistItem);
            holder.nickNameText.setOnClickListener(clickListener);
            holder.avatarView.setOnClickListener(clickListener);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdeaActions(poplistItem, position);
                }
            });
            return convertView;
        }


        private void initViewHolder(IdeaHolder holder, View view) {
            holder.container = (ViewGroup) view.findViewById(R.id.layoutRoot);
            holder.nickNameText = (TextView) view.findViewById(R.id.tv_user);
            holder.avatarView = (AnimateCircleImageView) view.findViewById(R.id.iv_avatar);
            holder.privateIcon = (ImageView) view.findViewById(R.id.iv_permission);
            holder.likeCountText = (TextView) view.findViewById(R.id.tv_up);
            holder.likeIcon = (ImageView) view.findViewById(R.id.iv_up);
            holder.vipIcon = (ImageView) view.findViewById(R.id.iv_vip);
            holder.levelText = (TextView) view.findViewById(R.id.tv_level);
            holder.authorIcon = (ImageView) view.findViewById(R.id.iv_author);
            holder.contentView = (TextView) view.findViewById(R.id.tv_content);
            holder.divider = view.findViewById(R.id.divide_line);
            holder.countAnimView = (TextView) view.findViewById(R.id.tv_count_anim);

            // Every new holder starts with the default avatar wrapped in a DrawableCover, before
            // any item is bound.
            final Bitmap bitmap = VolleyLoader.getInstance().get(BookBrowserFragment.this.getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawable = new DrawableCover(BookBrowserFragment.this.getActivity(), null, bitmap, null, -1);
            holder.avatarView.setImageDrawable(drawable);

            // The holder is stored on the view so recycled rows can reuse their looked-up
            // children.
            view.setTag(holder);
        }

        private void bindIdeaToHolder(final IdeaHolder holder, IdeaItem poplistItem) {
            String avatar = poplistItem.isOrthersIdea() ? poplistItem.getUserIcon() : Account.getInstance().getAvatar();
            String frameUrl = poplistItem.isOrthersIdea() ? poplistItem.getUserAvatarUrl() : UploadIconManager.getInstance().getCurrent().frameUrl;
            holder.avatarPath = PATH.getUsrHeadPicPath(avatar);
            // Reset to the default avatar first so a recycled row never shows the previous item's
            // picture while the new one loads.
            holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
            holder.avatarView.setFrame(frameUrl);
            // Others' ideas load whenever an icon exists; the user's own icon loads only while the
            // account has a session.
            if (!StringUtil.isEmpty(avatar) && (poplistItem.isOrthersIdea() ? true : Account.getInstance().hasSession())) {
                VolleyLoader.getInstance().get(avatar, holder.avatarPath, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley arg0) {

                    }

                    @Override
                    public void onResponse(final ImageContainer response, boolean arg1) {
                        if (!BitmapUtil.isInvalid(response.mBitmap)) {
                            // The holder may have been rebound to another item while the download
                            // ran, so the bitmap is applied only if its cache key still matches
                            // this holder's current avatar path.
                            if (response.mCacheKey.equals(holder.avatarPath)) {
                                holder.avatarView.setImageBitmap(response.mBitmap);
                            }
                        }
                    }
                });
            }
        }

        private void setupLikeButton(final ImageView ivUp, final TextView tvUpCount, final TextView tvCountAnim, final IdeaItem poplistItem, final int position) {
            ivUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A network type of -1 ends the tap here, before any change to the view, so
                    // there is nothing to roll back.
                    if (Device.getNetType() == -1) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                        return;
                    }
                    // Further taps are blocked until the request reports back, so the visible
                    // count can only be one step from likeNum. Both handled event types post a
                    // task that makes the button clickable again.
                    ivUp.setClickable(false);
                    // The count and icon change right away from the item's state before the
                    // request. The item itself keeps its old liked flag and likeNum until the
                    // server answers, so those still describe the state before this tap. For
                    // example, with likeNum 12 and liked true, the row shows 11 now and the item
                    // keeps 12 until success.
                    if (poplistItem.liked) {
                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum - 1));
                        ivUp.setImageResource(R.drawable.up_default);
                        tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    } else {
                        tvCountAnim.setVisibility(View.VISIBLE);
                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum + 1));
                        ivUp.setImageResource(R.drawable.up_press);
                        tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));

                        final int translationY = Util.dipToPixel2(APP.getAppContext(), 20);
                        ValueAnimator animAlphator = ValueAnimator.ofFloat(0, 1);
                        animAlphator.setDuration(300);
                        animAlphator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The animated value goes from 0 to 1 over 300 ms, so the "+1"
                                // label rises 20 dp and fades out fully. Halfway through it is 10
                                // dp up at alpha 0.5.
                                tvCountAnim.setTranslationY(-translationY * (Float) animation.getAnimatedValue());
                                tvCountAnim.setAlpha(1 - (Float) animation.getAnimatedValue());
                            }
                        });
                        animAlphator.addListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                // It is hidden at the end, so the next like can show it again from
                                // its start position.
                                tvCountAnim.setVisibility(View.INVISIBLE);
                            }
                        });
                        animAlphator.start();
                    }

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("circleId", poplistItem.getCycleId()); // 圈子id
                    map.put("topicId", poplistItem.getTopicId()); // 话题Id
                    // The circle and topic ids are signed into the map before it is sent.
                    // URL_PRAISE_IDEA is built without a signature and relies on these signed
                    // params.
                    AccountRequestBase.sign(map);
                    HttpChannel channel = new HttpChannel();
                    channel.setHttpEventListener(new HttpEventListener() {

                        @Override
                        public void onHttpEvent(HttpClientHandle channel, int eventType, final Object obj) {
                            switch (eventType) {
                            case 0:
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivUp.setClickable(true);
                                        // The request failed, so the count and icon set at tap
                                        // time are reset from the item's unchanged state.
                                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                        ivUp.setImageResource(poplistItem.liked ? R.drawable.up_press : R.drawable.up_default);
                                        tvUpCount.setTextColor(getResources().getColor(poplistItem.liked ? R.color.color_common_text_accent : R.color.color_common_text_secondary));
                                    }
                                });

                                // liked has not been flipped yet, so true here means the tap was
                                // an unlike attempt.
                                if (poplistItem.liked) {
                                    PluginRely.showToast(R.string.detail_vote_cancel_fail);
                                } else {
                                    PluginRely.showToast(R.string.detail_vote_fail);
                                }
                                break;
                            case 5:
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivUp.setClickable(true);
                                    }
                                });

                                // With event 5 and no payload, the button is re-enabled but the
                                // optimistic count and icon stay as they are.
                                if (obj == null) {
                                    return;
                                }
                                final String strData = (String) obj;
                                // JSON parsing and all view and item changes run on the
                                // application handler, and so they run in order after the
                                // re-enable task posted above.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject object = new JSONObject(strData);
                                            int code = object.optInt("code");
                                            // Only code 0 commits the change. The flag flips and
                                            // likeNum moves by one, so the item now matches what
                                            // the row already shows.
                                            if (code == 0) {
                                                if (poplistItem.liked) {
                                                    poplistItem.liked = false;
                                                    APP.showToast(R.string.detail_vote_cancel_success);
                                                    poplistItem.likeNum -= 1;
                                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                                    map.put("page_type", "reading");
                                                    map.put("page_name", "书籍阅读页");
                                                    // The click event carries the book id as page_key,
                                                    // the idea id, and the row position given when the
                                                    // button was set up.
                                                    map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                                    map.put("cli_res_type", "unlike");
                                                    map.put("cli_res_name", "取消点赞");
                                                    map.put("cli_res_id", poplistItem.getId());
                                                    map.put("cli_res_pos", String.valueOf(position));
                                                    map.put("block_type", "window");
                                                    map.put("block_name", "想法弹窗");
                                                    BEvent.clickEvent(map, true, null);
                                                } else {
                                                    poplistItem.liked = true;
                                                    APP.showToast(R.string.detail_vote_success);
                                                    poplistItem.likeNum += 1;
                                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                                    map.put("page_type", "reading");
                                                    map.put("page_name", "书籍阅读页");
                                                    map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                                    map.put("cli_res_type", "like");
                                                    map.put("cli_res_name", "点赞");
                                                    map.put("cli_res_pos", String.valueOf(position));
                                                    map.put("cli_res_id", poplistItem.getId());
                                                    map.put("block_type", "window");
                                                    map.put("block_name", "想法弹窗");
                                                    BEvent.clickEvent(map, true, null);
                                                }
                                            } else {
                                                // Any nonzero code resets the count, icon and colour
                                                // from the item's unchanged state, which undoes the
                                                // change made at tap time.
                                                tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                                if (poplistItem.liked) {
                                                    ivUp.setImageResource(R.drawable.up_press);
                                                    tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                                                    APP.showToast(R.string.detail_vote_cancel_fail);
                                                } else {
                                                    ivUp.setImageResource(R.drawable.up_default);
                                                    tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                                                    APP.showToast(R.string.detail_vote_fail);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A body that will not parse is treated like a
                                            // rejected request and rolls back the same way.
                                            tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                            if (poplistItem.liked) {
                                                ivUp.setImageResource(R.drawable.up_press);
                                                tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                                                APP.showToast(R.string.detail_vote_cancel_fail);
                                            } else {
                                                ivUp.setImageResource(R.drawable.up_default);
                                                tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                                                APP.showToast(R.string.detail_vote_fail);
                                            }
                                        }

                                    }
                                });

                                break;
                            }
                        }
                    });
                    channel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
                }

            });
        }


        /**
         * 点击想法：自己的私有想法打开编辑框，其余打开想法详情页
         *
         * @param item     想法
         * @param position 想法在列表中的位置
         */
        private void showIdeaActions(final IdeaItem item, int position) {
            if (!Util.inQuickClick()) {
                if (item.isPrivate()) {// 私有想法进入可编辑模式
                    // Only private ideas reach this branch, so initPublic is always false here and
                    // the later "still private" and "public to private" tests depend on the new
                    // choice alone.
                    final boolean initPublic = !item.isPrivate();
                    final boolean initRemarkEmpty = TextUtils.isEmpty(item.getRemark());
                    Bundle bundle = IdeaDialog.buildArguments(item.getSummary(), item.getRemark(), true, book != null
                            && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                    saveIdeaBundle(bundle);
                    ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {

                        @Override
                        public void onSubmit(String content, String summary, boolean isOnlyForSelf) {
                            // 备注与可见范围都未改变时不做处理
                            if (!TextUtils.isEmpty(content) && content.equals(item.getRemark()) && item.isPrivate() == isOnlyForSelf) {
                                return;
                            }
                            ((LocalIdeaBean) item).summary = summary;
                            ((LocalIdeaBean) item).style = System.currentTimeMillis();
                            final boolean currRemarkEmpty = TextUtils.isEmpty(content);

                            // Percent ideas are written straight to their DAO, while highlight
                            // ideas update the remark through the book model; noteType 1 marks a
                            // private note and 2 a public one.
                            if (item.isPercent()) {
                                ((PercentIdeaBean) item).noteType = isOnlyForSelf ? 1 : 2;
                                ((PercentIdeaBean) item).style = System.currentTimeMillis();
                                ((PercentIdeaBean) item).remark = content;
                                PercentIdeaDao.getInstance().update((PercentIdeaBean) item);
                            } else {
                                ((BookHighLight) item).mIdea.noteType = isOnlyForSelf ? 1 : 2;
                                book.updateIdeaRemark((LocalIdeaBean) item, content);
                            }

                            if (item instanceof BookHighLight) {
                                ideaManager.updateIdea((BookHighLight) item);
                            }

                            // 原本私有且仍为私有
                            if (!initPublic && isOnlyForSelf) {
                                layoutCore.applyConfigChange();
                                scheduleRefresh();
                            } else {
                                if (!isOnlyForSelf) {// 保存为公开
                                    // Because initPublic is false on this path, isAdd is always
                                    // true, so uploadIdea is passed false for the flag that the
                                    // public-to-private branch passes true.
                                    boolean isAdd = (initRemarkEmpty && !currRemarkEmpty) || !initPublic;
                                    ideaManager.uploadIdea((LocalIdeaBean) item, !isAdd, null);
                                    if (item instanceof PercentIdeaBean && !initPublic) {
                                        ideaManager.updatePercentIdea((PercentIdeaBean) item, 1);
                                    }
                                } else {// 公开改为私有
                                    // When going private, a non-empty remark is synced with false
                                    // as its second argument, and percent ideas get state 2.
                                    ideaManager.uploadIdea((LocalIdeaBean) item, true, null);
                                    if (!currRemarkEmpty) {
                                        ideaManager.deleteRemoteIdea((LocalIdeaBean) item, false);
                                    }
                                    if (item instanceof PercentIdeaBean) {
                                        ideaManager.updatePercentIdea((PercentIdeaBean) item, 2);
                                    }
                                }
                                scheduleRefresh();
                                setIdeaContent(content, summary, isOnlyForSelf);
                            }
                        }
                    }, bundle);
                    ideaDialog.show();
                    // The idea dialog is shown first and then the control window with this id is
                    // closed.
                    mControl.dissmiss(900000002);
                } else {// 其余跳转到想法详情页
                    Intent intent = new Intent(getActivity(), ActivityOnline.class);
                    if (item.isOrthersIdea()) {
                        // 他人想法详情页
                        try {
                            String viewId = item.getId();
                            // The idea id is both a format argument and the suffix of the "key"
                            // parameter; the unique value is URL-encoded as UTF-8. If encoding
                            // fails, the intent is started without a "url" extra.
                            String url = String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA" + viewId, viewId,
                                    item.getCycleId(), String.valueOf(book.getBookItem()
                                            .mBookID), URLEncoder.encode(item.getUnique(), "utf-8"));
                            url = URL.appendURLParam(url);
                            intent.putExtra("url", url);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 自己的想法详情页
                        try {
                            String bookId = String.valueOf(book.getBookItem().mBookID);
                            String url = String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bookId, bookId,
                                    URLEncoder.encode(item.getUnique(), "utf-8"));
                            url = URL.appendURLParam(url);
                            intent.putExtra("url", url);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Request code 4099 identifies the return from the idea detail page in the
                    // activity result.
                    startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
                // The analytics events are sent for both branches, and only when the click was not
                // filtered as a quick repeat.
                ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
                eventMap.put("idear id", item.getId());
                eventMap.put("pca", "readingMenu");
                BEvent.event("contEntra_user", eventMap);
                ArrayMap<String, String> extra = new ArrayMap<String, String>();
                extra.put("page_type", "reading");
                extra.put("page_name", "书籍阅读页");
                extra.put("page_key", String.valueOf(book.getBookItem().mBookID));
                extra.put("cli_res_type", "note");
                extra.put("cli_res_name", "想法");
                extra.put("block_type", "window");//页面或者模块位置，string
                extra.put("block_name", "想法弹窗");//页面或者模块名称，string
                extra.put("cli_res_pos", String.valueOf(position));//资源位置，string
                extra.put("cli_res_id", item.getId());
                BEvent.clickEvent(extra, true, null);
            }
        }

        class AvatarClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                IdeaItem poplistItem = (IdeaItem) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", poplistItem.getUserId());
                // For the user's own idea, the avatar and frame come from the current account
                // rather than the item.
                bundle.putString("userIcon", poplistItem.isOrthersIdea() ? poplistItem.getUserIcon() : Account.getInstance().getAvatar());
                bundle.putString("avatarFrame", poplistItem.isOrthersIdea() ? poplistItem.getUserAvatarUrl() : UploadIconManager.getInstance().getCurrent().frameUrl);
                PluginLauncher.startFragment(getActivity(), PluginLauncher.getPluginPrefix("pluginwebdiff_djbookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
    }

    class BookGestureDetector extends GestureDetector {
        public BookGestureDetector(OnGestureListener listener) {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean b = false;

            if (event == null) {
                return b;
            } else {
                // While a guide overlay is showing, any touch only dismisses it and is reported as
                // consumed, so the reader does not act on that touch.
                if (guideHelper != null && guideHelper.isShowing()) {
                    guideHelper.dismiss();
                    return true;
                }
            }

            int action = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            float offsetX = x;
            float offsetY = y;
            // On API 14 and above the view translation is added so the core gets the touch point
            // shifted by bookView's current translation; on older levels the offset equals the raw
            // point.
            if (Build.VERSION.SDK_INT >= 14) {
                offsetX = x + getViewTranslation(bookView, true);
                offsetY = y + getViewTranslation(bookView, false);
            }
            // The offset is truncated to a whole pixel so both coordinate pairs passed to the core
            // are ints; a raw (10, 20) with a translation of (5.5, 0) gives an offset of (15, 20).
            offsetX = (int) offsetX;
            offsetY = (int) offsetY;

            // Touch goes to the layout core before the gesture detector; if the core consumes it,
            // the detector never sees the event, so no tap, scroll or fling callbacks fire for it.
            b = layoutCore.onTouchEventBeforeGST(x, y, (int) offsetX, (int) offsetY, action);
            if (b) return true;
            // Exceptions from the base detector are swallowed and treated as not handled, so the
            // core still gets its after-gesture pass.
            try {
                b = super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (b) {
                return true;
            } else {
                // The after-gesture hook runs only when neither the core nor the detector consumed
                // the event, and the result is still reported as not handled.
                layoutCore.onTouchEventAfterGST(x, y, (int) offsetX, (int) offsetY, action);
                return b;
            }
        }

    }


    class BookGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Each gesture goes to the layout core first and falls back to the default listener only
         * when the core does not consume it; a null event is reported as not handled.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean b = false;
            if (e == null) {
                b = false;
            } else {
                b = layoutCore.onSingleTap((int) e.getX(), (int) e.getY());
                if (b) {
                    return b;
                } else {
                    return super.onSingleTapUp(e);
                }
            }
            return b;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e != null) {
                boolean binT = false;
                binT = layoutCore.onLongPress((int) e.getX(), (int) e.getY());
                if (!binT) {
                    super.onLongPress(e);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean b = false;
            if (e1 != null && e2 != null) {
                b = layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), distanceX, distanceY);
                if (b) {
                    return b;
                } else {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return b;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean b = false;
            if (e1 != null && e2 != null) {
                b = layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), velocityX, velocityY);

                if (b) {
                    return b;
                } else {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            }
            return b;
        }
    }

    private class IdeaLoadCallback implements IdeaManager.IdeaListener {
        private WeakReference<ListView> mListView;
        private WeakReference<TextView> mTipText;
        private WeakReference<Resources> mResources;
        private WeakReference<View> mFootView;
        private boolean mFromParagraphClick;
        private IdeaListCallback mListener;

        public void setListener(IdeaListCallback listener) {
            mListener = listener;
        }

        public IdeaLoadCallback(ListView list, TextView errorText, Resources res, View foot, boolean fromParagraphClick) {
            mListView = new WeakReference<ListView>(list);
            mTipText = new WeakReference<TextView>(errorText);
            mResources = new WeakReference<Resources>(res);
            mFootView = new WeakReference<View>(foot);
            this.mFromParagraphClick = fromParagraphClick;
        }

        @Override
        public void onLoadResult(boolean result, ArrayList<IdeaItem> ideas, int pageCount, int pagetTotal, boolean isFooter) {
            // The views and resources are held weakly; if any of them has been collected, the
            // result is dropped.
            if (mListView == null || mListView.get() == null) {
                return;
            }
            if (mTipText == null || mTipText.get() == null) {
                return;
            }
            if (mResources == null || mResources.get() == null) {
                return;
            }
            if (result) {
                IdeaListAdapter adapter = getIdeaAdapter(mListView.get(), mFromParagraphClick);
                if (adapter != null) {
                    if (ideas != null && ideas.size() > 0) {
                        boolean isUpdateUI = false;
                        // onIdeasLoaded is reported only for the first page and only when the
                        // adapter was empty before this update, so it fires once per list.
                        if (adapter.getCount() == 0) {
                            isUpdateUI = true;
                        }
                        adapter.updateItems(ideas, pageCount);
                        if (isUpdateUI && pageCount == 1) {
                            mListener.onIdeasLoaded(mListView.get(), ideas);
                        }
                    }
                }
                // The loading footer is added after a successful first page load, but only when
                // that load was not a footer load.
                if (!isFooter && pageCount == 1) {
                    showLoadingFooter(mListView.get(), mFootView.get());
                }

                if (isFooter) {
                    // After a footer load, ideaLoading stays true and the scroll listener is
                    // removed, so no more pages are requested; 15 or more items show the
                    // end-of-list text, and a shorter list drops the footer.
                    ideaLoading = true;
                    mListView.get().setOnScrollListener(null);
                    if (adapter.getCount() >= 15) {
                        showFooterError(mListView.get(), mFootView.get(), APP.getResources().getString(R.string.idea_loading_end));
                    } else {
                        if (mListView.get().getFooterViewsCount() > 0) {
                            try {
                                mListView.get().removeFooterView(mFootView.get());
                            } catch (Throwable e) {
                                if (mFootView.get() != null) {
                                    mFootView.get().setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } else {
                    ideaLoading = false;
                }

                if (ideas == null || ideas.size() == 0) {
                    // An empty first page with an empty adapter hides the list and shows the
                    // all-deleted text; an empty later page only clears the tip.
                    if (pageCount <= 1 && adapter.getCount() == 0) {
                        mListView.get().setVisibility(View.INVISIBLE);
                        mTipText.get().setText(mResources.get().getString(R.string.idea_delete_all));
                    } else {
                        mTipText.get().setText("");
                    }
                } else {
                    mTipText.get().setText("");
                }
                mTipText.get().setEnabled(false);
            } else {
                // On failure, further loading is blocked and the footer offers a retry; for the
                // first page, the error tip is enabled only when the list holds no items.
                ideaLoading = true;
                if (mListView.get().getFooterViewsCount() > 0) {
                    setFooterRetry(mListView.get(), mFootView.get(), mListener);
                }
                if (pageCount <= 1) {
                    if (mListView.get().getAdapter().getCount() > 0) {
                        mTipText.get().setEnabled(false);
                        mTipText.get().setText("");
                    } else {
                        mTipText.get().setEnabled(true);
                        mTipText.get().setText(mResources.get().getString(R.string.idea_loading_error));
                    }
                }

            }
        }

    }
}
