package com.torbedor.iReader.read.ui;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.graphics.PointF;
import android.annotation.TargetApi;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.graphics.drawable.AnimationDrawable;
import android.widget.HeaderViewListAdapter;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.widget.AdapterView;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.content.res.Resources;

import booktype.BookTypeHelper;
import chapfee.ChapFeeTracer;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.IdeaManager.IdeaListener;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.online.OnlineBookTracker;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.DictPluginManager;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreState;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadTaskTracker;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.JsCallbackListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WebEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowUrlListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.voice.entity.Relation;
import ideacache.IdeaCache;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;
import privilege.PrivilegeManager;
import readext.ReadExtension;
import android.os.SystemClock;
import android.view.KeyEvent;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Tts.TtsCallback;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowListener;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import org.json.JSONArray;
import epub.task.ChapPackDownloader;
import epub.task.ChapPackTaskManager;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;
import android.os.Message;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.adThird.GdtActionTracker;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.item.ShelfItem;
import com.torbedor.iReader.core.ebk3.DownloadKeyCache;
import com.torbedor.iReader.core.ebk3.ShelfAutoAddFlag;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.online.OnlineReadSession;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Core.Class.FailInfo;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import com.torbedor.ad.AdManager;
import danmu.DanMuData.DanMuItem;
import notesync.NoteSyncManager;
import readstatus.ReadStatusView;
import epub.task.ChapterTokenProvider;
import readrecord.ReadRecordManager;
import readrecord.ReadTimeManager;
import service.ServiceBuilder;
import chapfee.ReportSwitch;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.DeviceFlags;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Book.TxtBook;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import java.util.Map;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import audiobook.RelationPlayer;
import com.torbedor.iReader.DB.KeyValueDb;
import com.torbedor.iReader.cartoon.SerialNotifyUtil;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import ideadb.PercentIdeaDao;
import notesync.HighLightKeyUtil;
import java.util.UUID;
import android.content.res.Configuration;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.core.fee.FeeTracker;
import com.torbedor.iReader.plugin.PluginItem;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.ui.extension.view.listener.OnSeekChangeListener;
import com.torbedor.iReader.ui.window.WindowReadType;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ReadStyleSummary;
import com.torbedor.iReader.ui.extension.view.listener.ListenerStyleItem;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.WindowReadBright;
import android.content.SharedPreferences;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import catalog.BookmarkListAdapter;
import catalog.ChapterListAdapter;
import catalog.NoteListAdapter;
import catalog.OnCatalogItemClickListener;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.core.ebk3.CatalogListener;
import com.torbedor.iReader.core.ebk3.EbkCatalogLoader;
import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.read.Config.BackgroundImage;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.ReadLayout;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Config.UserStoreConfig;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import java.util.List;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.MagazineChapterManager;
import com.torbedor.iReader.idea.IdeaListConfig;
import com.torbedor.iReader.idea.IdeaPageConfig;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import relation.RelationManager;
import com.torbedor.iReader.threadpool.TaskExecutor;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DRMTimeStampCallback;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.read.Core.Class.PageState;
import com.torbedor.iReader.Entrance.UrlOpener;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowSite;
import color.ColorUtil;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.ListViewUtil;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.math.BigDecimal;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Book.HighlightableBook;
import com.torbedor.iReader.tools.BitmapUtil;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import java.io.UnsupportedEncodingException;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import java.net.URLEncoder;
import java.util.HashMap;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;
import com.torbedor.iReader.core.ebk3.EbkTaskManager;
import com.torbedor.iReader.core.fee.FeeHelper;
import com.torbedor.iReader.plugin.DictPlugin2;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import java.io.File;
import web.VipUrls;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.uploadicon.UploadIconManager;
import chappack.ChapPackFee;
import chappack.ChapPackTask;
import java.io.FilenameFilter;
import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.ui.view.DrawableCover;

/**
 * 图书浏览 fragment, 负责图书的展示
 * Reading fragment that connects the layout core with the reader UI.
 * Reader screen fragment: wires the read menus (page-turn type, auto scroll, TTS, eye protection,
 * progress bar) to the layout engine (layoutCore), the book model (book) and the config writer
 * (configChanger). Those fields are used unguarded in most handlers, so they must be set before
 * any menu is initialized.
 */
public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
{
    public static boolean sEnabled;
    public final static String DICT_DIR = "dict";
    public final static String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean sFlag = false;
    private static long lastTipTime = -1;

    private boolean isChapPackPending;
    private boolean isChapPackShown;
    private String positionToJump;
    private String lastPosition;
    private String bookId;
    private boolean isAutoScrolling;
    private boolean isAutoTurnPage;
    private boolean hasRelation;
    private boolean isChapDownloading;
    private boolean ideaGuideShown;
    private boolean ideaGuideShownOnOpen;
    private boolean isVerticalLayout;
    private HighLighter highLighter;
    private Searcher searcher;
    private TtsController ttsController;
    private ReadMenuHelper readMenuHelper;
    private BookLinkHandler linkHandler;
    private boolean hasNewChapter;
    private GalleryManager galleryManager;
    private boolean hasFeeUrl;
    private int mAdChapterCounter;
    private int lastMenuId;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow currentWindow;
    private boolean bottomOffsetEnabled;
    private int bottomOffset;
    private IdeaManager ideaManager;
    private boolean isAdInitialized;
    private IdeaDialog ideaDialog;
    private Relation relation;
    private ChapterChangeListener ideaChangeListener;
    private boolean isMenuShowing;
    private int adHeight;
    private boolean isInsertPageShown;
    private CountDownTimer countDownTimer;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback mDividePageCallback;
    private JNINavigationCallback mNavigationCallback;
    private GestureDetector gestureDetector;
    private ReadPanelHelper readPanelHelper;
    private VideoWindow videoWindow;
    private AudioWindow audioWindow;
    private ViewHighLight viewHighLight;
    private NightShadowBookBrowserFrameLayout frameLayout;
    private ReadExtension readExtension;
    private LayoutInflater layoutInflater;
    private String tipMessage;
    private String tipDetail;
    private WindowBase menuWindow;
    private WindowCustomBackgroundTheme customThemeWindow;
    private AbsWindow settingWindow;
    private ReadTipHelper readTipHelper;
    private GuideHelper guideHelper;
    private String feeUrl;
    private CloudNoteRsp cloudNoteRsp;
    private SystemBarTintManager systemBarTintManager;
    public boolean isBookOpened;
    private int insertAdCount;
    private IAdView adView;
    private IAdView chapterEndAdView;
    private Random random;
    private FrameLayout mInsertPageLayout;
    private InsertPageAdContainerFrameLayout mInsertPageAdContainer;
    private RectF insertAdRect;
    private boolean isInsertAdShowing;
    private Dialog dialog;
    private boolean isAdLoading;
    private boolean isAdShown;
    private boolean isAdClicked;
    private String adPosId;
    private boolean isFirstResume;
    private CommonWindow webWindow;
    private WindowWebView webView;
    private boolean isTtsMode;
    private boolean isAutoReading;
    private boolean isScreenOn;
    private DictPlugin dictPlugin;
    private DictPluginManager dictPluginManager;
    private boolean isDictInitialized;
    private float brightness;
    private int mOrientationValue;
    private Activity_BookBrowser_TXT activity;
    private View contentView;
    private boolean isViewCreated;
    private IReadWidget readWidget;
    private AbsWindow settingsWindow;
    private AbsWindow moreWindow;
    private AbsWindow ttsWindow;
    private ReadTask bookTask;
    private ReadTask bookStatsTask;
    private AdProxy adProxy;
    private IAdView mBannerAd;
    private FrameLayout adContainer;
    private String adSource;
    private boolean isAdClosed;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;
    public String bookPath;
    private boolean isFirstDraw;
    private long openTime;
    private long readStartTime;
    private boolean isAutoFlipping;
    private boolean isCloudBook;
    private int scrollDistance;
    private float lastTouchX;
    private boolean isTouchDown;
    private boolean isLongPress;
    private Rect mHighLightRect;
    private BookHighLight bookHighLight;
    private long lastHighlightId;
    private int lastChapterId = -1;
    private Time time = new Time();
    private boolean isChapFeeRetry = false;
    private MotionEvent downEvent = null;
    public MotionEvent touchEvent = null;
    private MotionEvent motionEvent = null;
    private boolean isIdeaEmpty = true;
    private boolean isDragging = false;
    private FailInfo failInfo = new FailInfo();
    private boolean isCopyAllowed = true;
    private boolean isFromShelf = false;
    public String bookType = "";
    private ArrayMap<String, String> chapExtraMap = new ArrayMap<String, String>();
    private boolean ideaLoading = false;
    private int readMode = 1;
    private int currentChapterId = -1;

    /**
     * Holds the 1-based serialized-epub chapter being downloaded, or -1 when none is in flight.
     */
    private int downloadChapId = -1;
    private boolean mIsNightAdjust = false;
    private boolean isChapterLoading = false;
    private int mLastLaunchedId = -1;
    private int[] diffScreenPadding = new int[]{0, 0, 0, 0};
    private int infoBarOffset = Util.dipToPixel2(6);
    private boolean isStatusBarHidden = false;
    private boolean isFeeChecked = true;
    private int pendingChapterId = -1;
    private int mPageCount = 0;
    private boolean mIsSmoothScroll = true;

    /**
     * Pending refresh posted by scheduleRefresh; clearing isRefreshPending after onRefreshPage reopens
     * the window so the next scheduleRefresh call can post again.
     */
    private Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run()
        {
            layoutCore.onRefreshPage(true);
            isRefreshPending = false;
        }
    };

    boolean isRefreshPending = false;
    public static boolean sReadFlag = false;
    private BookCityHelper mBookCityHelper;
    private long startTime;
    private long endTime;
    private boolean isOnlineReading;
    private boolean isRestarting;
    private String mOpenSource;
    private String mOpenPosition;
    private boolean isNightChanged;
    private boolean isLayoutReady;
    private boolean hasChapterLoaded;
    private int mMenuType;
    private boolean ideaEnabled;
    private boolean mNeedRefresh;
    private BookKeyHandler bookKeyHandler;
    private NavigationCallback mNavigationKeyCallback;
    private ChapterNavigator chapterNavigator;
    private boolean bookReady;
    private String chapterToken;
    private AbsWindow pendingWindow;
    private int mLayoutType;
    private boolean isReadEnd = false;
    public static boolean sConfigChanged = false;
    private ReadStatusView mBrowserLayout;
    private int lastTouchY;
    private AbsWindow topWindow;
    private AbsWindow bottomWindow;
    private boolean hasPendingSelection;
    private boolean hasReportedError;
    private String adContent;
    private boolean drmPending;
    private boolean isBakDbChecked;
    private boolean hasPendingLoad;
    private MotionEvent lastMotionEvent = null;
    public static boolean flagC = false;
    private String selectedText;
    private ReadPageHelper readPageHelper;
    private ReadViewController readViewController;
    private readad.AdLayoutHelper adLayoutHelper;
    private String ideaContent;
    private String ideaDigest;
    private AbsWindow absWindow;
    public boolean isRefreshNeeded;
    private boolean needReopen;
    private int needChapCount;
    private boolean isGalleryAnimating;
    private int contentWidth = -1;
    private int contentHeight = -1;
    public String extraText = "";
    private boolean isTokenRequested = false;
    private boolean isBrightnessChanged = false;
    private ZoomGestureHandler zoomGestureHandler;
    private boolean isPageTurning;
    private boolean isUpdateNotifyOn;
    private int mReadMode;
    private BroadcastReceiver mIdeaReceiver;
    public static boolean sActive = false;
    private boolean mStateFlag;
    private boolean lastPagePatch;
    public static boolean sKeyFlag = false;
    private boolean isNightMode;
    private boolean isCloudSyncAllowed;
    private boolean hasExposedPlay;
    private boolean isAddedToBookshelf;
    private boolean mIsLayoutPending = false;
    private Dialog mLoadingDialog;
    public static boolean sStateFlag = false;
    private boolean mIsLoaded;
    private boolean mIsTtsRunning;
    private BookBrowserController mBrowserController;
    private boolean mIsDestroyed;
    public static boolean sReaderActive;
    public static boolean sNeedRestart = false;
    private boolean isLandscape;
    public static boolean sGlobalFlag = false;
    private boolean isStarted;
    private boolean isPrepared;
    private AbsWindow autoScrollWindow;
    private AbsWindow brightnessWindow;
    public static boolean sStatusFlag = false;
    private String adId;

    private Runnable mOpenImageRunnable = new Runnable() {
        @Override
        public void run() {
            restoreStatusBar();
            Intent openIntent = new Intent(getActivity(), ActivityLocalImage.class);
            openIntent.putExtra("BookPath", "");
            startActivityForResult(openIntent, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };

    private WindowUrlListener mBookCityLinkListener = new WindowUrlListener() {

        @Override
        public void onUrlReceived(String paramString)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(paramString);
                feeUrl = jsonObj.optString("url", "");
                if (TextUtils.isEmpty(feeUrl))
                {
                    isCopyAllowed = false;
                    hasFeeUrl = false;
                }
                else
                {
                    hasFeeUrl = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private WindowEventListener mWindowEventListener = new WindowEventListener() {
        @Override
        public void onWindowEvent(int tag)
        {
            if (webWindow == null)
                return;
            switch (tag)
            {
                case 1:
                    webWindow.setVisibility(View.VISIBLE);
                    webWindow.setShowTitleBar(true);
                    webWindow.setMaskArea(webView.getTop());
                    break;
                case 2:
                    if (webWindow.hasMask())
                    {
                        webWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (webWindow != null && webWindow.hasMask())
                    {
                        webWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                    }
                    break;
                case 4:
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run()
                        {
                            removeWebWindow();
                        }
                    });
                    break;
            }
        }

    };

    private JsCallbackListener mJsCallbackListener = new JsCallbackListener() {

        @Override
        public void onJsCallback(final String paramString)
        {
            if (APP.getCurrActivity() != null)
            {
                APP.getCurrActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (webWindow == null || webView == null)
                            return;
                        try
                        {
                            JSONObject json = new JSONObject(paramString);
                            final String callback = json.optString("callback", null);
                            final String data = json.optString("data", "");
                            final String beforeClose = json.optString("before_close", "");
                            final String location = json.optString("location", "");
                            if (!(StringUtil.isEmpty(beforeClose)) && !(StringUtil.isEmpty(data)))
                            {
                                final String function = "javascript:" + beforeClose + "(" + data + ")";
                                webView.loadUrl(function);
                            }
                            else if (!(StringUtil.isEmpty(beforeClose)))
                            {
                                final String function = "javascript:" + beforeClose + "()";
                                webView.loadUrl(function);
                            }
                            BookCityWindowManager.getInstance().notifyEvent(4, webWindow);
                            if (!(StringUtil.isEmpty(location)))
                            {
                                webView.loadUrl(location);
                            }
                            else if (!(StringUtil.isEmpty(callback)) && !(StringUtil.isEmpty(data)))
                            {
                                final String function = "javascript:" + callback + "(" + data + ")";
                                webView.loadUrl(function);
                            }
                            else if (!(StringUtil.isEmpty(callback)))
                            {
                                final String function = "javascript:" + callback + "()";
                                webView.loadUrl(function);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    };

    private WebEventListener mWebEventListener = new WebEventListener() {

        @Override
        public void onWebEvent(WindowWebView window, int tag, Object obj)
        {
            switch (tag)
            {
                // the web view reports its page title
                case 2:
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (webWindow != null)
                            {
                                webWindow.setShowTitle(true, (String) obj);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    private ActionObservable.ActionReceiver mActionReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data;
            if (intent == null) {
                data = null;
            } else {
                data = intent.getExtras();
            }
            if (data != null) {
                final int ideaBookId = data.getInt("bookid");
                if (ideaBookId == book.getBookItem().mBookID) {
                    BookBrowserFragment.this.mActionReceiver.abortBroadcastImp();
                    final String unique = data.getString("uniquechek");
                    final boolean type = data.getBoolean("type");
                    BookBrowserFragment.this.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LocalIdeaBean bean;
                            if (type) {
                                bean = DBAdapter.getInstance().queryHighLightByUnique(ideaBookId, unique);
                            } else {
                                bean = IdeaCache.getInstance().findByUnique(unique);
                            }
                            book.removeIdea(bean);
                            scheduleRefresh();
                        }
                    });
                }
            }
        }
    };

    private boolean isExitPending = false;
    private boolean mIsStarted;
    private boolean mIsVisible;
    private boolean hasMagazineState;
    private int lastChapIndex;
    private RelationManager.OnRelationListener mRelationListener = new RelationManager.OnRelationListener() {
        @Override
        public void onRelationChanged(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            BookBrowserFragment.this.hasRelation = true;
        }
    };

    private String loadChapterSource;
    private String mExtraInfo;
    private String mExtraTag;
    private boolean isDrmTokenLoaded;
    private ReaderController mReaderController;
    private String mExtraName;
    private boolean mPendingFlag;
    private boolean mFirstShow = true;
    private PageState mPageState = new PageState();


    /**
     * Set only from the result of a server timestamp check; once true, another sync request fails
     * at once instead of asking the server again.
     */
    private boolean mDrmTimeStampSynced;
    public static boolean sIsReading;
    public static boolean sNeedRefresh = false;
    private boolean mIsAdShowing;
    private boolean mIsPaused;
    private boolean mIsExiting;
    private boolean mCanTurnPage = true;
    private boolean mIsJumping = false;
    private ArrayMap<String, String> mEventParams = new ArrayMap<>();

    public static boolean sGlobalState;
    public static boolean sGlobalSwitch = false;
    public static boolean sStaticState = false;
    private IdeaListener ideaListener;
    private boolean isLayoutPending;
    private boolean isInited;
    private boolean isExited;
    private boolean isMenuPending;
    private boolean isCloudChecking;
    private DictPlugin2 dictPlugin2;
    private boolean isContentReady;
    private boolean hasShownGuide;
    private int pageIndex;
    boolean isSwitching = false;
    private WindowBase baseWindow;
    private String drmErrorTag;
    private boolean isVipJumping;
    private boolean isSingleBtnDialog;
    private boolean mIsPageReady;
    private boolean isBuyingBook = false;
    private boolean needResumeDrm = false;
    private int drmFailChapterId = -1;
    boolean pendingFlag = false;
    public boolean isChapAdShowReported;
    private RectF imgRect;
    private boolean isDeleteDialogShown = false;
    private String mPendingText;

    public BookBrowserFragment()
    {
        setPresenter(new ChapterFeePresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (Activity_BookBrowser_TXT) getActivity();
        isCloudBook = false;
        isBookOpened = false;
        isDictInitialized = false;
        mOrientationValue = 0;
        ChapFeeTracer.getInstance().reset();

        if (book == null) {
            Bundle bundleData = getArguments();
            bookPath = bundleData.getString(Activity_BookBrowser_TXT.KEY_BOOK_PATH);
            bookId = bundleData.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, "");
            int chapId = bundleData.getInt(Activity_BookBrowser_TXT.KEY_CHAP_INDEX, -1);
            boolean isOnline = bundleData.getBoolean(Activity_BookBrowser_TXT.KEY_ONLINE_READ, false);
            boolean shelfHide = bundleData.getBoolean(Activity_BookBrowser_TXT.KEY_SHELF_HIDE, false);
            isCloudBook = bundleData.getBoolean(Activity_BookBrowser_TXT.KEY_CLOUD_BOOK, false);
            lastMenuId = bundleData.getInt(Activity_BookBrowser_TXT.KEY_MENU_ID, 0);

            if (bookPath == null || "".equals(bookPath)) {
                Activity_BookBrowser_TXT.sJumpToChapter = false;
                finishWithFailCode(5);
                getActivity().finish();
                return null;
            }
            book = BookModel.create(bookPath);
            if (book != null) {
                String positionZero = core.createPosition(0, 0, false);
                if ((TextUtils.isEmpty(book.getPosition()) || book.getPosition().equals(positionZero)) && NetworkUtil.isAvailable()) {
                    String position = core.createPosition(0, 1, false);
                    if (!TextUtils.isEmpty(position)) {
                        book.setPosition(position);
                    }
                }
                book.setCloudBook(isCloudBook);
                if (book.getBookItem() != null && TextUtils.isEmpty(bookId)) {
                    bookId = String.valueOf(book.getBookItem().mBookID);
                    ShelfDataManager.getInstance().markOpened(book.getBookItem().mBookID);
                } else if (isCloudBook && book.getBookItem() != null && book.getBookItem().mBookID == 0
                        && TextUtils.isDigitsOnly(bookId)) {
                    // a cloud book that isn't on the shelf is known by the id it was opened with
                    book.getBookItem().mBookID = Integer.parseInt(bookId);
                }
            }
            if (book != null && chapId >= 0 && !isOnline && Activity_BookBrowser_TXT.sJumpToChapter) {
                String position = core.createPosition(chapId, 0, false);
                if (position != null) {
                    book.setPosition(position);
                }
            }
            if (book != null && shelfHide) {
                book.getBookItem().mShelfHide = true;
            }
            Activity_BookBrowser_TXT.sJumpToChapter = false;
        }
        PrivilegeManager.prepare();
        PrivilegeManager.getInstance().restoreReadConfig();
        activity.setRequestedOrientation(ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        contentView = View.inflate(getActivity(), R.layout.browser_txt, null);
        frameLayout = (NightShadowBookBrowserFrameLayout) contentView.findViewById(R.id.brower_txt_id);
        adContainer = (FrameLayout) contentView.findViewById(R.id.ad_read_end);
        mInsertPageLayout = (FrameLayout) contentView.findViewById(R.id.fl_insert_page);
        mInsertPageAdContainer = (InsertPageAdContainerFrameLayout) contentView.findViewById(R.id.fl_insert_ad_container);
        mInsertPageAdContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;
        CoreState.getInstance().setCurrentPath("");
        if (exitIfSdcardUnavailable()) {
            finish();
            return null;
        } else if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            finishWithFailCode(4);
            finish();
            return null;
        } else {
            FileDownloadManager.getInstance().removeRecommedDb(bookPath, book.getBookItem().mType, getBookIntId());
            int chapIndex;
            String readPosition = book.getPosition();
            if (StringUtil.isEmpty(readPosition)) {
                chapIndex = 0;
            } else {
                chapIndex = core.getPositionChapIndex(readPosition);
            }
            bookType = BookTypeHelper.getTypeName(book.getBookItem().mType);
            mPresenter.reportBookClick(book.getBookItem(), chapIndex, bookType);
            hasNewChapter = book.getBookItem().mNewChapCount > 0;
            layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            isAutoFlipping = false;
            linkHandler = new BookLinkHandler();
            linkHandler.setBook(book);
            ttsController = new TtsController(APP.getAppContext(), layoutCore, book);
            initTtsListener();
            OnlineBookTracker.getInstance().setCurrentBook(book.getBookItem().mID);
            // Meizu devices below Android 6.0 hide the navigation bar on the reading page
            if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 14 && !TextUtils.isEmpty(android.os.Build.BRAND) && "Meizu".equalsIgnoreCase(android.os.Build.BRAND)) {
                frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
            WindowUIChapList.gMarkLastIndex = 0;
            WindowUIChapList.gMarkLastOffset = 0;
            WindowUIChapList.gNotesLastIndex = 0;
            WindowUIChapList.gNotesLastOffset = 0;
            WindowReadFont.gLastItemIndex = 0;
            GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
            ideaChangeListener = new ChapterChangeListener(this);
            ideaManager = new IdeaManager(book.getBookItem());
            book.setIdeaManager(new WeakReference<IdeaManager>(ideaManager));
            IntentFilter intenFilter = new IntentFilter("action_delete_idea");
            ActionManager.registerBroadcastReceiver(mActionReceiver, intenFilter);
            ideaGuideShown = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
            ideaGuideShownOnOpen = ideaGuideShown;
            bookTask = ReadTaskTracker.getInstance().create("read");
            bookStatsTask = ReadTaskTracker.getInstance().create("TTS");
            initAdViews();

            return contentView;
        }
    }

    /**
     * Holds the fragment weakly so that an idea manager outliving the fragment does not keep it
     * alive. Every access re-checks get(), because the fragment can be collected between calls.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapIds) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().layoutCore != null && chapIds.contains(fragmentRef.get().currentChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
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
     * 通过反射设置按键亮度
     * Accesses WindowManager.LayoutParams#buttonBrightness through reflection, since the field
     * is not part of the public SDK.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * 是否获取屏幕亮度设置成功
         *
         * @return true 成功获取反射属性，false 失败
         */
        static boolean hasButtonBrightness() {
            boolean success = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> mClassType = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = mClassType.getField("buttonBrightness");

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    success = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        static void setButtonBrightness(
                WindowManager.LayoutParams wms, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(wms, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface IdeaListCallback {
        void onIdeasLoaded(ListView lv, ArrayList<IdeaItem> lists);

        void onIdeaListDismissed();
    }

    /**
     * Cancelling ends the reader with fail code 2 and then closes the activity.
     */
    class CancelExitListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            finishWithFailCode(2);
            getActivity().finish();
        }
    }

    /**
     * Cancelling the chapter download dialog removes the task, stops auto scroll and tells the
     * core the download failed, so the core does not wait on a chapter that will never arrive.
     */
    class DownloadCancelListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            // obj is taken as the download key given to EbkDownloader. After the cancel, auto
            // scroll stops and the core is told the chapter download failed.
            EbkDownloader.getInstance().cancelDownload((String)obj);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }


    /**
     * The ad proxy is created once and reused; each ad slot is checked and attached separately, so
     * any of them may be absent.
     */
    private void initAdViews() {
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        if (AdUtil.isShowAd(adProxy, "PAGES")) {
            adView = adProxy.getAdView(getActivity(), getHandler(), "PAGES");
            if (adView != null) {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the page ad fills the width and
                // takes its own height.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
                // Old children are removed first so calling this again never stacks two ad views
                // in one container.
                adContainer.removeAllViews();
                adContainer.addView((View) adView, params);
                Bundle extras = new Bundle();
                extras.putString("book_id", String.valueOf(getBookIntId()));
                extras.putString("book_name", getBookName());
                adView.setExtras(extras);
            }
        }
        if (AdUtil.isShowAd(adProxy, "READEND")) {
            mBannerAd = adProxy.getAdView(getActivity(), getHandler(), "READEND");
            if (mBannerAd != null) {
                // The read-end ad fills its container in both directions, unlike the page ad.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                adContainer.removeAllViews();
                adContainer.addView((View) mBannerAd, params);
                refreshAdLayout();
                Bundle extras = new Bundle();
                extras.putString("book_id", String.valueOf(getBookIntId()));
                extras.putString("book_name", getBookName());
                mBannerAd.setExtras(extras);
                // Layout is refreshed and extras set before loadAd, so the ad request carries the
                // book id and name.
                mBannerAd.loadAd();
            }
        } else {
            // 8 equals View.GONE; the read-end area is hidden when that slot is not shown.
            setAdVisibility(8, false);
        }
        // The chapter-end ad is only obtained here; it is not attached to any container in this
        // method.
        if (AdUtil.isShowAd(adProxy, "CHAPTEREND")) {
            chapterEndAdView = adProxy.getAdView(getActivity(), getHandler(), "CHAPTEREND");
        }
    }

    /**
     * Returns null when there is no read-end ad; adSource is sent only when non-empty.
     */
    private Bundle getReadEndAdSize() {
        Bundle result = null;
        if (mBannerAd != null) {
            Bundle request = new Bundle();
            request.putString("position_id", "READEND");
            request.putString("transact_command", "get_ad_size");
            if (!TextUtils.isEmpty(adSource)) {
                request.putString("adSource", adSource);
            }
            result = mBannerAd.transact(request, null);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure while building the book view or highlighter closes the activity instead of
        // leaving a half-built reader.
        try {
            initBookView();
            initHighLighter();
        } catch (Throwable e) {
            getActivity().finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing below runs once the fragment is finishing, so no timers or tasks restart on a
        // closing screen.
        if (isFinishing()) {
            return;
        }

        ideaEnabled = false;
        // Records the resume instant on the uptime clock; onPause subtracts it, so both ends must
        // use SystemClock.uptimeMillis.
        endTime = SystemClock.uptimeMillis();
        scheduleReadingTimer();

        syncAutoOrder();
        initDictPlugins();

        if (exitIfSdcardUnavailable()) {
            return;
        }

        // A pending online state that is no longer valid saves the book item, closes the reader,
        // then clears the state so it is handled only once.
        if (OnlineManager.getInstance().hasPendingState()) {
            isOnlineReading = false;
            if (!OnlineManager.getInstance().isStateValid()) {
                BookModel.updateBook(book.getBookItem());
                finish();
                OnlineManager.getInstance().clearPendingState();
                return;
            }
        }

        if (FeeManager.getInstance().hasPendingFee()) {
            isBookOpened = true;
            if (FeeManager.getInstance().isAutoOrder() && book.getBookItem() != null) {
                book.getBookItem().mAutoOrder = 1;
            }
            boolean isEBK3Downlaod = FeeManager.getInstance().isEbk3Download();
            String currDownloadPath = FeeManager.getInstance().getDownloadPath();
            // The retry flag takes priority over the normal pending-fee path: retry state is
            // cleared and the book is reopened with the same chapter value written to the fee
            // trace.
            if (isChapFeeRetry) {
                FeeManager.getInstance().clearRetryState();
                ChapFeeTracer.getInstance().reset();
                ChapFeeTracer.getInstance().append("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
                openChapterNoAnim(book.getBookItem().mBookID, -9527);
            } else {
                if ((isEBK3Downlaod)) {
                    // Download status and url are copied unless the book is resource type 1 with a
                    // different file than the one being downloaded.
                    if (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(currDownloadPath)) {
                        book.getBookItem().mDownStatus = 3;
                        book.getBookItem().mDownUrl = FeeManager.getInstance().getDownloadUrl();
                    }
                }
                FeeManager.getInstance().clearPendingFee();
            }
            // For a type-1 book whose file differs from the download, the menu refreshes and
            // reading continues; in every other ebk3 case the reader closes unless this was a
            // retry.
            if ((isEBK3Downlaod)) {
                if (book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(currDownloadPath)) {
                    if (readMenuHelper != null) {
                        readMenuHelper.refresh();
                    }
                } else {
                    if (!isChapFeeRetry) {
                        finish();
                        return;
                    }
                }
            }
            // The retry flag is consumed once so the next resume takes the normal pending-fee
            // path.
            isChapFeeRetry = false;
        } else if (Ebk3Manager.getInstance().isPendingExit()) {
            isOnlineReading = false;
            Ebk3Manager.getInstance().setPendingExit(false);
            finish();
            return;
        }

        // The chapter-pack update flag is consumed here so the book is marked opened only once per
        // update.
        if (ChapPackDownloader.getInstance().isUpdated()) {
            isBookOpened = true;
            ChapPackDownloader.getInstance().setUpdated(false);
        }
        refreshEyeProtect();
        applySystemBarState();
        refreshReadState();

        restoreScreenOn();
        bookView.setEnabled(true);

        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
        hideNavigationBarIfIdle();

        activity.setBrightnessToConfig();

        if (readMenuHelper != null) {
            readMenuHelper.refresh();
        }

        if (readMenuHelper != null) {
            if (readMenuHelper.menuView != null) {
                readMenuHelper.menuView.setEnabled(true);
            }
        }

        if (layoutCore != null) {
            // Auto scroll resumes only while the window with this id is not showing.
            if (mControl != null && !mControl.isShowing(900000001)) {
                layoutCore.onResumeAutoScroll();
            }
        }

        if (Build.VERSION.SDK_INT >= 14 && mBookCityHelper!=null) {
            // Position is reset only when no message with this id is queued and the book view is
            // still translated.
            if (!getHandler().hasMessages(910038)) {
                if (null != bookView && bookView.getTranslationY() != 0) {
                    mBookCityHelper.resetPosition(1);
                }
            }
        }

        // The reading task is started only while TTS is idle; bookId falls back to the item's
        // numeric id when empty.
        if (ttsController == null || !ttsController.isRunning()) {
            String id = TextUtils.isEmpty(bookId) ? String.valueOf(book.getBookItem().mBookID) : bookId;
            bookTask.setBookId(id).setBookType(bookType).setBookSrc(book.getBookItem().mBookSrc);
            bookTask.start();
        }

        // After returning from the purchase flow that the DRM dialog started, the DRM check runs
        // again and the launched id resets to -1.
        if (needResumeDrm) {
            resumeDrm();
            needResumeDrm = false;
            mLastLaunchedId = -1;
        }

        loadUpdateNotifyState();
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.resume();
        }

        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
        if (mBannerAd != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "Lifecycle");
            bundle.putString("Lifecycle", "lifecycle_on_resume");
            mBannerAd.transact(bundle, null);
        }
        refreshPrivilegeState();
    }

    /**
     * Starts the pending serialized epub order task once the chapter pack download finishes.
     */
    private void tryStartDrmOrder(final boolean isFromDrm, final int drmFailChapterId) {
        // Runs only for cloud books with a pending order; the pending order is cleared before the
        // task starts so a second call cannot start it again.
        if (isCloudBook()) {
            if (ChapPackDownloader.getInstance().hasPendingOrder()) {
                isBookOpened = true;
                ChapPackDownloader.getInstance().clearPendingOrder();
                APP.showProgressDialog(getActivity(), AppConstants.PROGRESS_MESSAGE,
                        new ChapPackDownloader.ChapterFeeCancelListener());
                ChapPackTaskManager.getInstance().start(new ChapPackDownloadCallback() {
                    @Override
                    public void onTaskFinish(ObservableTask observable, boolean isSuccess, Object result) {

                        // The progress dialog is hidden first on both outcomes so it never
                        // outlives the task.
                        APP.hideProgressDialog();
                        if (isSuccess) {
                            // If the book was not ready yet, reopening it replaces the
                            // chapter-specific handling below.
                            if (!bookReady) {
                                reopenBook();
                                return;
                            }

                            // The DRM path reopens the failed chapter with its token; otherwise
                            // the download is reported as finished and the chapter html reloads
                            // with -1.
                            if (isFromDrm && book != null && book.getBookItem() != null) {
                                ChapFeeTracer.getInstance().reset();
                                ChapFeeTracer.getInstance().append("chapFee,tryStartSerializedEpubOrderTask,bookId=" + book.getBookItem().mBookID + ",chapter=" + drmFailChapterId);
                                openBookWithDrmToken(book.getBookItem().mBookID, drmFailChapterId, true);
                            } else {
                                chapterToken = "tryStartSerializedEpubOrderTask";
                                notifyDownloadFinished(getBookIntId(), drmFailChapterId, false);
                                reloadChapterHtml(-1);
                            }

                        } else {
                            // On failure auto scroll stops and the layout core is told the chapter
                            // download did not finish.
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    }
                });
            }
        }
    }

    private void refreshEyeProtect() {
        AbsWindow absWindow = mControl.getMenuWindows();
        if (absWindow != null && absWindow instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) absWindow).refreshEyeProtectImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ideaEnabled = true;

        // Foreground reading time accumulates across resume/pause pairs: endTime is the last
        // resume time, so resuming at 10000 ms and pausing at 70000 ms adds 60000 ms to startTime.
        startTime += SystemClock.uptimeMillis() - endTime;

        cancelReadingTimer();
        dismissPendingWindow();

        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
            layoutCore.exitHighlight();
        }

        if (mControl != null) {
            mControl.dissmiss(900000003);
        }

        if (book != null) {
            // The page offset is reset on pause so a partial page turn is not restored later.
            book.setPageOffset(0f, 0f);
        }

        unregisterTimeBatteryReceiver();

        pauseRestReminder();
        // The experience session is closed only if one was opened, passing whether the chapter
        // pack was shown.
        if (ExperienceOpenBookManager.getInstance().isOpened()) {
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isChapPackShown);
        }
        if (ttsController != null && ttsController.isStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }

        bookTask.pause();

        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.pause();
        }

        if (mBannerAd != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "Lifecycle");
            bundle.putString("Lifecycle", "lifecycle_on_pause");
            mBannerAd.transact(bundle, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The reading task is finished with false on every stop; onResume starts it again.
        bookTask.finish(false);
    }

    private void syncAutoOrder() {
        if (book != null) {
            BookItem item = book.getBookItem();
            if (item != null && AutoOrderHelper.getInstance().contains(item.mBookID)) {
                // The auto-order flag is overwritten only when the helper holds an entry for this
                // book; otherwise the item keeps its own value.
                item.mAutoOrder = AutoOrderHelper.getInstance().isAutoOrder(item.mBookID) ? 1 : 0;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BookCityWindowManager.getInstance().setListener((BookCityWindowListener) null);
        AutoOrderHelper.getInstance().clear();

        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
        if (highLighter != null) {
            highLighter.recycle();
        }

        // TTS is stopped before the layout core closes, then unregistered and released before its
        // callback is cleared.
        if (ttsController != null) {
            ttsController.stop(BID.TTSStopBy.notRecord, true);
        }
        if (layoutCore != null) {
            layoutCore.close();
        }
        if (mControl != null) {
            mControl.clear();
        }
        releaseChapterWindow();

        activity.setBrightnessToSystem();
        if (ttsController != null) {
            ttsController.unregister();
            ttsController.release();
            ttsController.setCallback((TtsCallback)null);
        }

        // The idea manager is released with the current chapter id before the reference is
        // dropped.
        if (ideaManager != null) {
            ideaManager.release(currentChapterId);
        }
        ideaManager = null;
        ideaChangeListener = null;

        if (book != null) {
            book.setFragmentRef((WeakReference) null);
        }

        // Unregistering may throw if the receiver was never registered; the exception is ignored
        // so teardown continues.
        try {
            ActionManager.unregisterBroadcastReceiver(mActionReceiver);
        } catch (Exception e) {
        }

        FeeManager.getInstance().release();
        if (mBannerAd != null) {
            mBannerAd.onDestroy();
        }
        if(adView!=null)
        {
            adView.onDestroy();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        boolean ret = false;
        // In immersive mode with this window showing, back first dismisses it and finish is posted
        // 100 ms later instead of running at once.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                mControl.isShowing(900000000) &&
                isImmersive() &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }
        // While the guide shows, back dismisses it and any other key is consumed, so nothing
        // reaches the reader beneath.
        if (guideHelper != null && guideHelper.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideHelper.dismiss();
                return true;
            } else if (ttsController.isRunning() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                    || guideHelper != null && guideHelper.isShowing()) {
                return true;
            }
        }
        // The window controller sees the key before the default dispatch; a consumed key stops
        // there.
        ret = mControl.dispathKey(event);
        if (!ret) {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handlers are tried in fixed order and the first to consume the key wins; reordering
        // changes which layer back closes first.
        if (null != galleryManager && galleryManager.handleKeyEvent(keyCode, event)) {
            return true;
        }
        if (null != mNavigationKeyCallback && mNavigationKeyCallback.onKeyDown(keyCode, event)) {
            return true;
        }
        if (null != bookKeyHandler && bookKeyHandler.onKeyDown(keyCode, event)) {
            return true;
        }
        if (null != chapterNavigator && chapterNavigator.isShowing() && chapterNavigator.onKeyDown(keyCode, event))
            return true;

        // Web history is walked back before the web window itself is closed.
        if ((null != webView && webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        if ((null != webWindow && webWindow.isShown())) {
            BookCityWindowManager.getInstance().handleKey(KeyEvent.KEYCODE_BACK, webWindow);
            return true;
        }
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && readMenuHelper != null && readMenuHelper.isShowing()) {
            readMenuHelper.dismiss();
            return true;
        }

        boolean ret = false;
        if (keyListener != null) {
            ret = keyListener.onKey(null, keyCode, event);
            if (ret) {
                return ret;
            }
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_SEARCH:
                // Search opens only when no other window is shown; the key still reaches the
                // default handler afterward.
                if (!mControl.hasShowWindow()) {
                    showSearchWindow();
                }
                break;
        }
        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The book key handler gets key-up before the key listener, matching onKeyDown.
        if (null != bookKeyHandler && bookKeyHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        boolean ret = false;
        if (keyListener != null) {
            ret = keyListener.onKey(null, keyCode, event);
            if (ret) {
                return ret;
            }
        }
        ret = super.onKeyUp(keyCode, event);
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            // The y position of each touch-down is recorded for later brightness gestures.
            brightness = ev.getY();

            activity.restScreenOn();
        }
        // A queued message with this id is dropped on touch-up and the selection is cleared.
        if (ev.getAction() == MotionEvent.ACTION_UP &&
                getHandler() != null &&
                getHandler().hasMessages(8000)) {

            getHandler().removeMessages(8000);
            clearSelection();
        }
        // The highlight view receives touches in addition to normal dispatch, not instead of it.
        if (viewHighLight != null && viewHighLight.isShowing()) {
            viewHighLight.onTouchEvent(ev);
        }
        ret = super.dispatchTouchEvent(ev);
        return ret;
    }

    private void fetchCircleInfo() {
        SPHelper spHelper = SPHelper.getInstance();
        // The timestamp key is per book id and defaults to 0, so a book never fetched before
        // always passes the 12-hour check.
        long updateTime = spHelper.getLong("circle_update_time" + book.getBookItem().mBookID, 0);
        final long nowTime = System.currentTimeMillis();
        // refresh at most every 12 hours
        if ((nowTime - updateTime) > 43200000L) {
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientHandle http, int event, Object data) {
                    switch (event) {
                        case 5:
                            if (data != null) {
                                // The timestamp is written only for this event with non-null data,
                                // so failed or empty responses leave the old time and the next
                                // call retries.
                                SPHelper.getInstance().setLong("circle_update_time" + book.getBookItem().mBookID,
                                        nowTime);
                                String json = (String) data;
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    int count = jsonObject.optInt("recentCount");
                                    SPHelper.getInstance().setInt("circle_recent_count"
                                            + book.getBookItem().mBookID, count);
                                    // Only epub books update the chapter-end text; the recent
                                    // count is stored for every book type.
                                    if (book != null && book instanceof EpubBook) {
                                        JSONArray array = jsonObject.optJSONArray("chapterDiscussion");
                                        if (array != null && array.length() > 0) {
                                            JSONObject object = (JSONObject) array.get(0);
                                            if (object != null) {
                                                String text = object.optString("text");
                                                SPHelper.getInstance().setString("circle_read_chap_end_text",
                                                        text);
                                            } else {
                                                // A null first entry, an empty array or a missing
                                                // array all store null, so chapter-end text from an
                                                // earlier response is cleared rather than kept.
                                                SPHelper.getInstance().setString("circle_read_chap_end_text",
                                                        null);
                                            }
                                        } else {
                                            SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                        }
                                    }

                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                }
            });
            channel.getUrlString(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
        }
    }

    /**
     * Results from launched screens are routed by requestCode. A resultCode of 8449 is checked
     * after the switch whatever the request was, and system bars are restored at the end unless a
     * branch returns early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                applyRenderConfig();
                initTouchListener();
                sConfigChanged = true;
                bookView.requestRender();
                if (customThemeWindow != null) {
                    customThemeWindow.resetCurrentTheme();
                    WindowReadFont wr = (WindowReadFont) mControl.getWindow(900000001);
                    if (wr != null) {
                        wr.changeThemeSelected(customThemeWindow.getCustomSummary());
                    }
                }
                break;
            case 17:
            case 18:
                applyRenderConfig();
                hideNavigationBarIfIdle();
                initTouchListener();
                sConfigChanged = true;
                bookView.requestRender();
                bookView.requestLayout();
                break;
            // resultCode 0 is Activity.RESULT_CANCELED and -1 is RESULT_OK. On cancel, auto scroll
            // and TTS stop, and the reader closes unless the book is ready. A cancelled chapter
            // download closes it too, except for a serialized epub that is already ready.
            case 4096:
                if (resultCode == 0) {
                    layoutCore.onStopAutoScroll();
                    // A load deferred by hasPendingLoad is replayed through message 627 only when
                    // copying is allowed, and the flag is cleared so it is not replayed twice.
                    if (hasPendingLoad && isCopyAllowed) {
                        getHandler().sendEmptyMessage(627);
                        hasPendingLoad = false;
                    }
                    ttsController.stop(BID.TTSStopBy.fee, true);
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }
                    if (isChapDownloading) {
                        isChapDownloading = false;
                        mLastLaunchedId = -1;
                        if (isSerializedEpub()) {
                            if (bookReady) {
                                // These early returns skip the shared reset of isCopyAllowed below
                                // and skip applySystemBarState.
                                return;
                            }
                        }
                        finish();
                        return;
                    }
                    if (!bookReady) {
                        finish();
                    }
                } else if (resultCode == -1) {
                    boolean downloadWholeBook = data != null ? data.getBooleanExtra("downloadWholeBook", false) : false;
                    if (downloadWholeBook) {
                        requestChapPackFee();
                    }
                    if (isChapDownloading && !isSerializedEpub()) {
                        PluginRely.mRefreshBookDetail = true;
                    }
                    // Runs on every successful result, with the chapter-download flag and last
                    // launched id still holding their values from before the reset below.
                    tryStartDrmOrder(isChapDownloading, mLastLaunchedId);
                    boolean hasPurchaseSuccess = data != null ? data.getBooleanExtra("from_login", false) : false;
                    if (hasPurchaseSuccess) {
                        buyChapter(0);
                    }
                    if (mBrowserLayout != null) {
                        ChapPackDownloader.getInstance().register(getBookIdString(), getChapPackFeeCallback());
                    }
                }
                // Shared reset after either result, so a later result for 4096 does not inherit
                // this download's state.
                isChapDownloading = false;
                mLastLaunchedId = -1;
                isCopyAllowed = true;
                break;
            // On RESULT_OK during a chapter download, message 413 continues the flow and the
            // download state is kept. Any other result ends the download and closes the reader,
            // unless a serialized epub is already ready.
            case 8451:
                layoutCore.onStopAutoScroll();
                if (isChapDownloading) {
                    if (-1 == resultCode) {
                        getHandler().sendEmptyMessage(413);
                        return;
                    }
                    isChapDownloading = false;
                    mLastLaunchedId = -1;
                    if (isSerializedEpub()) {
                        if (bookReady) {
                            return;
                        }
                    }
                    finish();
                    return;
                }
                break;
            // The gift extra is JSON. Missing keys fall back to optInt's 0 and optString's empty
            // string. A parse failure is swallowed, so no danmu is shown.
            case 8457:
                if (-1 == resultCode && data != null && data.getStringExtra("gift") != null) {
                    try {
                        String giftJson = data.getStringExtra("gift");
                        JSONObject json = new JSONObject(giftJson);
                        DanMuItem danMu = new DanMuItem();
                        danMu.giftId = json.optInt("gift_id");
                        danMu.image = json.optString("image");
                        danMu.userName = json.optString("user_name");
                        danMu.userNick = json.optString("user_nick");
                        danMu.commentStyle = json.optInt("comment_style");
                        danMu.defaultComment = json.optString("default_comment");
                        danMu.giftName = json.optString("gift_name");
                        danMu.arc = json.optInt("arc");
                        handleDanMu(danMu);
                    } catch (Exception e) {
                    }
                }
                break;
            case 28672://想法详情，借助于想法dialog在重新刷新一次
                if (resultCode == -1) {
                    if (ideaDialog != null && ideaDialog.isShowing()) {
                        if (ideaDialog.needRefresh) {
                            ideaDialog.refresh();
                        }
                    }
                }
                break;
            case 36866:
                if (-1 == resultCode) {
                    changeUpdateNotify();
                }
                break;
            default:
                break;
        }
        // Independent of requestCode. The ad position id is "<bookId>_pos_<readPosition>", for
        // example "123_pos_456".
        if (resultCode == 8449) {
            ArrayMap<String, String> maps = DeviceInfor.getBaseParams(getActivity());
            maps.put("p1", Account.getInstance().getUserId());
            maps.put("user", Account.getInstance().getUserName());
            maps.put("type", String.valueOf(1));
            maps.put("adid", adContent);
            maps.put("posid", book.getBookItem().mBookID + "_pos_" + book.getReadPosition());
            AdManager.getInstance().requestAd(getActivity(), 4, maps);
        }

        applySystemBarState();
    }

    /**
     * 检验云端自动加书架策略是否第一次加入书架
     */
    private boolean isCloudBookPending() {
        BookItem currBookItem = book != null && book.getBookItem() != null ? DBAdapter.getInstance().queryBookIDWithoutPath
                (book.getBookItem().mBookID, book.getBookItem().mFile) : null;
        boolean ret = isCloudBook && book != null && book.isOnlineBook() && isBookOpened == false && currBookItem == null;
        if (ret) {
            BookItem item = book == null ? null : book.getBookItem();
            // Without a book item the fragment's hashCode stands in as the cache key, so the
            // lookup still runs.
            String uniPath = item == null ? String.valueOf(hashCode()) : item.mFile;
            boolean inFetchList = DownloadKeyCache.getInstance().contains(uniPath);
            ret = !ShelfAutoAddFlag.getInstance().isSet() && !inFetchList
                    && !ConfigMgr.getInstance().mBakDBBookOpening;
        }
        return ret;
    }

    /**
     * TTS is released before any early return. The remaining steps are skipped while the engine
     * has no open book and auto page turning is off, or while the cache confirmation is pending.
     */
    @Override
    public void finish() {
        try {
            if (ttsController != null) {
                ttsController.release();
            }
            if (layoutCore != null && !layoutCore.isBookOpened() && !isAutoTurnPage) {
                return;
            }
            if (confirmExitWithCache()) {
                return;
            }
            OnlineReadSession.getInstance().end();

            boolean cloudBook = isCloudBook && book != null && book.isOnlineBook();
            BookItem item = book == null ? null : book.getBookItem();
            String uniPath = item == null ? String.valueOf(hashCode()) : item.mFile;
            boolean fetchList = DownloadKeyCache.getInstance().contains(uniPath);
            // A cloud book that was never marked opened: a set auto-add flag is consumed once, and
            // a row already in the database is deleted so a plain exit leaves nothing behind.
            if (cloudBook && !isBookOpened) {
                if (ShelfAutoAddFlag.getInstance().isSet()) {
                    ShelfAutoAddFlag.getInstance().set(false);
                } else if (!fetchList) {
                    //默认加入书架逻辑
                    BookItem bkItem = null;
                    if (item != null) {
                        bkItem = DBAdapter.getInstance().queryBookIDWithoutPath(item.mBookID, item.mFile);
                    }
                    if (bkItem != null) {
                        //isDownLoad 说明图书已存在数据库，直接退出需要删除此书
                        DBAdapter.getInstance().deleteBook(bkItem.mID);
                    } else {
                        if (!ConfigMgr.getInstance().mBakDBBookOpening && !isBakDbChecked) {
                            // Returns without exiting; the dialog's listener calls exitReader once
                            // the user answers.
                            showAddToShelfDialog();
                            return;
                        }
                    }
                }
            }
            if (ChapterFeePresenter.readOrderCache != null) {
                ChapterFeePresenter.readOrderCache.clear();
            }
            exitReader();
        } catch (Exception e) {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    private void showAddToShelfDialog() {
        String summary = APP.getString(R.string.wether_add_shelf);
        if (readWidget != null && readWidget.isHaveReadingPendant()) {
            summary = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }
        // For event 1, the book is added and the reader exits only for a serialized epub that is
        // not ready yet. Otherwise the listener returns and the reader stays open. Event 11 (the
        // confirm button) records the click and adds the book, as event 13 does; event 12 (cancel)
        // leaves it off the shelf. Every path that passes the check reaches exitReader.
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), summary, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                if (what == 1) {
                    if (!isSerializedEpub() || bookReady) {
                        return;
                    }
                }

                switch (what) {
                    case 11:
                        ArrayMap<String, String> mapAdd = new ArrayMap();
                        mapAdd.put("page_type", "reading");
                        mapAdd.put("page_key", book.getBookItem().mBookID + "");
                        mapAdd.put("cli_res_type", "confirm");
                        mapAdd.put("block_type", "window");
                        mapAdd.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(mapAdd, true, null);
                        GdtActionTracker.logAddToWishlist();
                    case 1:
                    case 13: {
                        BookItem item = book != null ? book.getBookItem() : null;
                        BookModel.addToShelf(item);
                        if (item != null) {
                            ReadRecordManager.getInstance().onAddedToShelf(item.mBookID);
                            ReadTimeManager.getInstance().onAddedToShelf(item.mBookID);
                        }
                    }
                    break;
                    default:
                        break;
                }
                exitReader();
            }
        }, null);
        // Delayed 200 ms so the helper is notified after the dialog has had time to appear.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBookCityHelper != null) {
                    mBookCityHelper.onAddShelfDialogShown();
                }
            }
        }, 200);
    }

    /**
     * Tear-down is wrapped so that a failure part way only logs. The shutdown, key clearing (the
     * key tasks still waiting are cancelled) and activity finish after the try always run.
     */
    private void exitReader() {
        APP.clearBookStatus();
        try {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            String bookID = String.valueOf(book.getBookItem().mBookID);
            // For resource type 1, the resource id is reported as bid and the book id as cid.
            // Otherwise cid is the chapter index of the current position.
            if (book.getBookItem().mResourceType == 1) {
                map.put("bid", String.valueOf(book.getBookItem().mResourceId));
                map.put("cid", bookID);
            } else {
                map.put("bid", bookID);
                int cid = core.getPositionChapIndex(layoutCore.getPosition());
                map.put("cid", String.valueOf(cid));
            }
            BEvent.event("bk01", map);

            //Exp流程
            if (ExperienceOpenBookManager.getInstance().isExperiencing()) {
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isChapPackShown);
            }

            isBookOpened = false;
            isCloudBook = false;

            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";

            if (book != null) {
                book.setReadProgress(0, 0);
                layoutCore.cancelOpen();
                if (book instanceof SerializedEpubBook) {
                    SerializedEpubBook seBook = (SerializedEpubBook) book;
                    seBook.clearCache();
                    seBook.closeChapters();
                }
            }

            if (highLighter != null) {
                highLighter.recycle();
            }

            if (layoutCore != null) {
                layoutCore.close();
            }

            // Result 4 is set only when neither flag is on. Failed opens set isChapterLoading in
            // failOpenWithDetail, so the fail code and message they stored are not overwritten
            // here.
            if (!isAutoFlipping && !isChapterLoading) {
                Intent intent = new Intent();
                intent.putExtra("isOverStatus", isBookInvalid());
                setResult(4, intent);

                getActivity().setResult(4, intent);
                isAutoFlipping = false;
            }

            BookItem bookItem = book.getBookItem();
            NoteSyncManager noteSyncManager = NoteSyncManager.getInstance();
            String deviceName = DeviceInfor.mBrand + DeviceInfor.mModelNumber;
            noteSyncManager.syncNotes(bookItem.mID, deviceName);
            DownloadKeyCache.getInstance().remove(bookItem.mFile);

            if (readMenuHelper != null) {
                readMenuHelper.release();
            }

            if (APP.mBookShelfHandler != null) {
                ShelfItem shelfItem = new ShelfItem();
                shelfItem.resourceType = bookItem.mResourceType;
                shelfItem.filePath = bookItem.mFile;
                shelfItem.coverPath = bookItem.mCoverPath;
                shelfItem.type = bookItem.mType;
                shelfItem.name = bookItem.mName;
                shelfItem.bookId = bookItem.mBookID;
                boolean inFolder = DBAdapter.isFolderTypeBookShelf(bookItem.mClass);
                shelfItem.inFolder = inFolder;
                Message msg = Message.obtain();
                msg.what = 1111115;
                msg.obj = shelfItem;
                APP.mBookShelfHandler.sendMessage(msg);
            }
            if (readWidget != null) {
                readWidget.finish();
            }
        } catch (Exception e) {
            LOG.I("LOG", "===iReader Browser exitReader sava book===");
        }
        ServiceBuilder.shutdown();
        ChapPackKeys.clear(getBookIntId());
        ChapterTokenProvider.reset();
        ChapPackTaskManager.getInstance().cancelAll();
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private void finishWithFailCode(int code) {
        failOpenWithMessage(code, null);
    }

    private void failOpenWithMessage(int code, String msg) {
        failOpenWithDetail(code, msg, "");
    }

    /**
     * The result status is 0 while auto flipping, otherwise 4, and the intent carries the fail
     * code and message. The code is stored in failInfo because reportOpenFailure reads it from
     * there rather than from the arguments.
     */
    private void failOpenWithDetail(int code, String msg, String detailMsg) {
        int statusCode = isAutoFlipping ? 0 : 4;
        Intent intent = new Intent();
        intent.putExtra("OpenFailCode", code);
        intent.putExtra("OpenFailMessage", msg);
        setResult(statusCode, intent);
        failInfo.code = code;
        failInfo.message = msg;
        isChapterLoading = true;
        reportOpenFailure(detailMsg);
    }

    /**
     * Nothing happens unless failInfo holds a non-zero code. Each code maps to a toast text, and
     * every non-zero code also logs an open_error event.
     */
    private void reportOpenFailure(String detailMsg) {

        if (failInfo != null && failInfo.code != 0) {
            int code = failInfo.code;
            String msg = failInfo.message;
            ArrayMap<String, String> hashMap;
            switch (code) {
                case 1:
                case 9:
                    msg = getString(R.string.tip_openbook_fail);
                    // Codes 1 and 9 send a detailed report once per fragment, and only when the
                    // switch allows reporting for this path.
                    if (hasReportedError || !ReportSwitch.shouldReport(bookPath)) {
                        break;
                    }
                    hashMap = new ArrayMap<String, String>();
                    hashMap.put("book_id", getBookIdString());
                    hashMap.put("bookPath", bookPath);
                    ZLError err;
                    if (isSerializedEpub()) {
                        err = layoutCore.getLastError();
                        hashMap.put("serialized_epub_mark", String.valueOf(1));
                        // The chapter index is reported as 1-based, so index 0 is sent as "1".
                        hashMap.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore
                                .getPosition()) + 1));
                    } else {
                        err = layoutCore.getOpenError();
                    }
                    if (err != null && err.code > 0) {
                        // Engine error 408 marks the book item for re-download instead of being
                        // reported.
                        if (err.code == 408) {
                            APP.setReDownloadBookItem(book.getBookItem());
                        } else {
                            // 上报错误码
                            hashMap.put("scene_reason_code", String.valueOf(err.code));
                            String errStr = err.toString();
                            if (isSerializedEpub()) {
                                // For serialized epubs both the last error and the open error are
                                // included, because either one can describe the failure.
                                errStr = "getLastError=" + errStr + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
                            }
                            hashMap.put("error_msg", (detailMsg == null ? "" : detailMsg) + errStr);
                            // scene_reason is "6" for code 1 and "7" for code 9. isOpenBook is "1"
                            // while the book is still opening.
                            hashMap.put("scene_reason", code == 1 ? "6" : "7");
                            hashMap.put("isOpenBook", bookReady ? "0" : "1");

                            // Failures after the book is ready go to the chapter fee tracer;
                            // failures during opening go to the open-book report.
                            if (bookReady) {
                                ChapFeeTracer.getInstance().report(hashMap);
                            } else {
                                ReportManager.report(ReportField.OPEN_BOOK, hashMap);
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    msg = getString(R.string.tip_openbook_fail);
                    break;
                case 4:
                    msg = getString(R.string.tip_openbook_fail_nosupport);
                    break;
                case 6:
                    msg = getString(R.string.tip_openbook_fail_drm_net_invalid);
                    break;
                case 7:
                    msg = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                    break;
                case 8:
                    msg = getString(R.string.tip_openbook_fail_drm_invalid);
                    break;
                case 10:
                    msg = getString(R.string.tip_net_error);
                    break;
                // The caller's message is kept when present; the default text is used only when it
                // is empty.
                case 20704:
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.tip_openbook_fail_drm_expired);
                    }
                    break;
                // Code 20706 keeps the caller's message unchanged, which may mean no toast is
                // shown.
                case 20706:
                    break;
                case 20707:
                    msg = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    break;
                default:
                    // A serialized epub that is already open failed on a chapter, so the chapter
                    // text is shown instead of the open-book one.
                    if (isSerializedEpub()) {
                        if (bookReady) {
                            msg = getString(R.string.chapter_accept_fail);
                            break;
                        }
                    }
                    msg = getString(R.string.tip_openbook_fail);
                    break;
            }
            //告诉统计native layer错误
            hashMap = new ArrayMap<String, String>();
            hashMap.put("reason", String.valueOf(code));
            hashMap.put("bookid", bookId);
            hashMap.put("bookname", bookPath);
            BEvent.event("open_error", hashMap);
            // An empty message shows no toast, but the event above is still logged.
            if (!TextUtils.isEmpty(msg)) {
                APP.showToast(msg);
            }
        }

    }

    /**
     * Message handler for all async events (chapter download, ad events, gallery, etc.).
     *
     * @param msg the Android message
     * @return true if the message was handled
     */
    @Override
    public boolean handleMessage(Message msg) {
        // This stays true unless the default branch runs. Unhandled codes are passed on to the
        // base class.
        boolean handled = true;
        switch (msg.what) {
        case -119:
            APP.hideProgressDialog();
            APP.showToast(getResources().getString(com.vellelor.iReader.shiguang.R.string.chapter_page_load_error));
            // Closes the reader only while the initial chapter download is in flight and no cloud
            // book is open yet. Otherwise the toast alone reports the failure.
            if (isChapDownloading) {
                isChapDownloading = false;
                // A value of -1 means no chapter launch is pending. Case 413 returns early while
                // this is below 1.
                mLastLaunchedId = -1;
                if (!isCloudBook() || !bookReady) {
                    finish();
                }
                return true;
            }
            break;
        case -114:
            book.getBookItem().mBookOverStatus = (Integer) msg.obj;
            layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
            break;
        case 111:
            try {
                if (isCloudBook()) {
                    String chapPathName = (String) msg.obj;
                    if (!StringUtil.isEmpty(chapPathName) && FILE.isExist(chapPathName)) {
                        layoutCore.notifyDownLoadChapFinish(true);
                    } else if (!bookReady) {
                        failOpenWithDetail(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                        finish();
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                } else {
                    int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                    // Results for chapters other than the one the user is waiting for are ignored,
                    // so background downloads cannot append pages out of order.
                    if (chapId != this.pendingChapterId) {
                        break;
                    }
                    // The pending id is cleared before the append, so a repeated finish message
                    // for the same chapter is skipped.
                    this.pendingChapterId = -1;
                    String chapFile = PATH.getChapPathName(book.getBookItem().mBookID, chapId);
                    LOG.E("LOG", "append chap:" + chapFile);
                    ZLError error = new ZLError();
                    boolean appendChapResult = layoutCore.appendChap(chapFile, book.getBookItem().mType, error);
                    layoutCore.notifyDownLoadChapFinish(appendChapResult);
                    // Error code 205 is excluded from open-book reports.
                    if (ReportSwitch.shouldReport(bookPath) && !appendChapResult && error.code != 205) {
                        ArrayMap<String, String> originReportData = new ArrayMap<>();
                        originReportData.put("book_id", getBookIdString());
                        originReportData.put("bookPath", bookPath);
                        String reportPath = chapFile;
                        // If a file with a .error suffix sits next to the chapter, that file's
                        // path is reported instead of the plain chapter path.
                        if (FILE.isExist(reportPath + ".error")) {
                            reportPath = reportPath + ".error";
                        }
                        originReportData.put("chapPath", reportPath);
                        originReportData.put("scene_reason_code", String.valueOf(error.code));
                        originReportData.put("error_msg",
                                "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                        originReportData.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, originReportData);
                    }
                }
                // Runs for both cloud and local books after any outcome, so a fee or preview page
                // shown for the chapter is rebuilt. Exceptions above are swallowed so the progress
                // dialog below still hides.
                reloadChapterHtml(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideProgressDialog();
            break;
        case 112: {
            int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
            // Only a failure of the awaited chapter shows a toast and clears the pending id. A
            // failure of any other chapter posts 118 instead.
            if (chapId == this.pendingChapterId) {
                hideProgressDialog();
                APP.showToast(getResources().getString(com.vellelor.iReader.shiguang.R.string.chapter_accept_fail));
                this.pendingChapterId = -1;
            } else {
                APP.sendEmptyMessage(118);
            }
            // The core is told of the failure in both branches, so it never blocks waiting on the
            // chapter.
            layoutCore.notifyDownLoadChapFinish(false);
        } break;
        case 113:
            showCatalogAndNotes(true);
            hideProgressDialog();
            break;
        case 114:
            hideProgressDialog();
            APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.refresh_tip_error));
            break;
        case 117:
        // These codes are accepted as handled but need no action here, which keeps them away from
        // the base class.
        case 118:
        case 363:
        case 450:
        case 1000:
        case 90039:
        case 90040:
        case 90059:
        case 90060:
            break;
        case 119:
            hideProgressDialog();
            APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.pack_accept_fail));
            break;
        case 121: {
            DOWNLOAD_INFO downInfor = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
            // Progress is shown only for a tracked chapter whose file path ends with
            // "bookId/c-<id>.zycp", whose size is over 150000 bytes and whose status is 1 or 4.
            if (downloadChapId > 0) {
                String chapTag = bookId + "/c-" + downloadChapId + ".zycp";
                if (downInfor != null && !TextUtils.isEmpty(downInfor.filePathName)
                        && downInfor.filePathName.endsWith(chapTag) && downInfor.fileTotalSize > 150000
                        && (downInfor.downloadStatus == 1 || downInfor.downloadStatus == 4)) {
                    // The percentage divides by fileTotalSize / 100. For example, 90000 of 200000
                    // bytes gives 90000 / 2000 = 45%. Sizes above 150000 keep the divisor above
                    // zero.
                    APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                            + downInfor.fileCurrSize / (downInfor.fileTotalSize / 100) + "% ");
                }
            }
            if (readMenuHelper != null && downInfor != null) {
                readMenuHelper.updateDownload(downInfor.filePathName);
            }
        } break;
        case 122:
            if (readMenuHelper != null) {
                readMenuHelper.onDownloadEnd();
            }
            break;
        case 123:
            APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                    + getResources().getString(com.vellelor.iReader.shiguang.R.string.download_complete));
            break;
        case 124:
            if (readMenuHelper != null) {
                readMenuHelper.updateDownload((String) msg.obj);
            }
            break;
        case 141:
            if (canUpdateCatalog()) {
                updateCatalog();
                if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                    layoutCore.setCatalogUpdated();
                }
            }
            break;
        case 250:
            hideProgressDialog();
            APP.showToast(getResources().getString(com.vellelor.iReader.shiguang.R.string.chapter_accept_fail));
            this.pendingChapterId = -1;
            break;
        case 300:
            layoutCore.onRefreshPage(false);
            break;
        case 309:
            if (highLighter != null && book != null) {
                highLighter.setBookMarks(book.getBookMarks());
            }
            break;
        case 361:
            com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().download(msg.arg1, msg.arg2, 1);
            break;
        case 362: {
            // A net type of -1 means there is no connection, so no download is started.
            if (Device.getNetType() == -1) {
                APP.showToast(com.vellelor.iReader.shiguang.R.string.chapter_accept_fail);
                return true;
            }
            int bookID = book.getBookItem().mBookID;
            int chapID = (Integer) msg.obj;
            PATH.getChapPathName(bookID, chapID);
            // Set before the download starts, so the finish message (111) or failure message (112)
            // can match it.
            this.pendingChapterId = chapID;
            // Other tasks for this book are stopped and any old task for this chapter is removed,
            // so the requested chapter downloads first and from scratch.
            com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().stopBookTasks(bookID, 1);
            com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().cancelDownload(PATH.getChapPathName(bookID, chapID));
            String taskId = com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().download(bookID, chapID, 0);
            showProgressDialog(APP.getString(com.vellelor.iReader.shiguang.R.string.tip_book_chap_loading),
                    new DownloadCancelListener(), taskId);
        } break;
        case 405:
            hideProgressDialog();
            // Once a cloud book is open, a failure leaves the reader open. Before that, it closes
            // the reader.
            if (isCloudBook() && bookReady) {
                break;
            }
            finish();
            break;
        case 406:
            hideProgressDialog();
            if (isCloudBook() && bookReady) {
                break;
            }
            finish();
            break;
        case 410:
            book.refresh();
            break;
        case 411:
            layoutCore.reloadChapterPatchItem(false);
            scheduleRefresh();
            break;
        case 413:
            // Checked first so no token request or fee jump starts while the screen is closing.
            if (isFinishing()) {
                return true;
            }
            if (book != null && book.getBookItem() != null) {
                isChapDownloading = true;
                isTokenRequested = true;
                int tmpBookId = book.getBookItem().mBookID;
                if (isCloudBook()) {
                    // A cloud book without a launched chapter id (below 1) has nothing to request
                    // a fee for.
                    if (mLastLaunchedId < 1) {
                        return true;
                    }
                    APP.showProgressDialog(APP.getString(com.vellelor.iReader.shiguang.R.string.loading_order),
                            new serialepub.ChapFeeManager.CancelListener() {
                        @Override
                        public void onCancel(Object param) {
                            super.onCancel(param);
                            if (!BookBrowserFragment.this.bookReady) {
                                BookBrowserFragment.this.finish();
                            }
                        }
                    }, null);
                    ChapFeeTracer.getInstance().append("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + tmpBookId + ",chapter=" + mLastLaunchedId);
                    serialepub.ChapFeeManager.getInstance().requestChapFee(tmpBookId, mLastLaunchedId, new taskevent.TaskObserver() {
                        @Override
                        public void onTaskFinish(taskevent.TaskObservable observable, boolean taskFinish, Object data) {
                            APP.hideProgressDialog();
                            if (!BookBrowserFragment.this.bookReady) {
                                // Reopening only when the book never opened lets the fee result
                                // retry the first open. An open book is left as it is.
                                BookBrowserFragment.this.reopenBook();
                            }
                        }
                    }, false);
                    break;
                }
                // A non-cloud book is sent through the link handler with its book id to get a
                // token.
                String strUrl = "iReaderEpub://book?bookid=" + tmpBookId;
                linkHandler.jump(getActivity(), book, strUrl);
                break;
            }
            // Reached only when no book is loaded. It is handled as a no-op.
            return true;
        case 451: {
            Intent restReminderIntent = new Intent();
            restReminderIntent.setClass(getActivity(), Activity_RestMinder.class);
            if (book != null && book.getBookItem() != null) {
                restReminderIntent.putExtra("bname", book.getBookItem().mName);
                restReminderIntent.putExtra("bid", book.getBookItem().mBookID);
            }
            startActivity(restReminderIntent);
            // Old reminders are removed before a new one is posted, so only one rest reminder is
            // ever queued.
            getHandler().removeMessages(451);
            long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
            if (rstTime > 0L) {
                // mRestMindTime is in minutes. For example, 30 gives a delay of 60000 × 30 =
                // 1800000 ms. A value of 0 or less turns the reminder off.
                getHandler().sendEmptyMessageDelayed(451, 60000L * rstTime);
            }
        } break;
        case 454:
            com.torbedor.iReader.adThird.ThirdAdManager.onReadTime();
            scheduleIdleTimer();
            break;
        case 456:
            // The flag makes the report run once for each fragment instance.
            if (!isAdInitialized) {
                com.torbedor.iReader.adThird.ThirdAdReporter.report();
                isAdInitialized = true;
            }
            break;
        case 600:
            com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager.getInstance().setListener(bookCityListener);
            // A fee screen is not shown over a stopped or disabled reader, unless TTS is running.
            // In that case the fee state is reset.
            if (!ttsController.isRunning() && (isStoped() || !bookView.isEnabled())) {
                com.torbedor.iReader.core.fee.FeeManager.getInstance().resetFee();
            } else {
                if (ttsController.isRunning()) {
                    // Listening is turned off around stopSpeaking so the stop is not treated as a
                    // user action by the TTS listeners. The same pattern appears at 90045.
                    ttsController.setListenEnabled(false);
                    ttsController.stopSpeaking();
                    ttsController.setListenEnabled(true);
                }
                Intent feeIntent = new Intent(getActivity(), ActivityFee.class);
                feeIntent.putExtra("start_from", 1);
                startActivityForResult(feeIntent, 4096);
                // The book view stays disabled while the fee activity (request 4096) is open, so
                // touches cannot turn pages under it.
                bookView.setEnabled(false);
                if (readMenuHelper != null && readMenuHelper.menuView != null) {
                    readMenuHelper.menuView.setEnabled(false);
                }
                Util.overridePendingTransition(getActivity(),
                        com.vellelor.iReader.shiguang.R.anim.slide_in_bottom_500, 0);
            }
            APP.hideProgressDialog();
            break;
        case 607:
            isRefreshNeeded = true;
            break;
        case 627:
            if (TextUtils.isEmpty(feeUrl)) {
                return true;
            }
            if (Device.getNetType() == -1) {
                return true;
            }
            if (!isStoped() && bookView.isEnabled()) {
                Intent intent = new Intent(getActivity(), ActivityReFee.class);
                intent.putExtra("url", feeUrl);
                startActivityForResult(intent, 4097);
                bookView.setEnabled(false);
                Util.overridePendingTransition(getActivity(),
                        com.vellelor.iReader.shiguang.R.anim.slide_in_bottom_500,
                        0);
            } else {
                com.torbedor.iReader.core.fee.FeeManager.getInstance().resetFee();
            }
            APP.hideProgressDialog();
            break;
        case 1141:
            // Once the book is open, the dialog is hidden even when the screen is finishing.
            if (bookReady) {
                hideProgressDialog();
            }
            if (isFinishing()) {
                return true;
            }
            // A pending reopen takes priority over the serial catalog refresh.
            if (needReopen) {
                hideProgressDialog();
                reopenBook();
            } else if (bookReady) {
                if (isSerialBook()) {
                    updateCatalog();
                    boolean isCompleted = ((com.torbedor.iReader.read.Book.SerialBook) book).isCompleted();
                    if (book.getBookItem() != null) {
                        // 1 marks the book as completed and 0 as ongoing. The same rule as case
                        // -114 feeds setCatalogStatus.
                        book.getBookItem().mBookOverStatus = isCompleted ? 1 : 0;
                    }
                    layoutCore.setCatalogStatus(isCompleted);
                    layoutCore.setCatalogUpdated();
                }
                checkCloudProgress();
            }
            if (adLayoutHelper != null) {
                // The ad layout falls back to a size of 0 when the content view is not yet
                // created.
                adLayoutHelper.layout(mControl, book, layoutCore, this.configChanger.getRenderConfig(),
                        contentView != null ? contentView.getWidth() : 0,
                        contentView != null ? contentView.getHeight() : 0, bottomOffset);
            }
            break;
        case 2000: {
            if (msg.obj == null) {
                return true;
            }
            TwoPointF pt = (TwoPointF) msg.obj;
            showHighlightMenu(pt, false, false);
        } break;
        case 2001:
            if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                // -36352 is the default highlight color used when none has been saved.
                int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                try {
                    book.addHighlight((String) null, color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BEvent.event("ps_highlight_line");
                TaskMgr.getInstance().addFeatureTask(16);
            }
            clearSelection();
            break;
        case 2003:
            mControl.dissmiss(900000003);
            break;
        case 2006:
            if (isFinishing()) {
                return true;
            }
            // The core may already be gone when this message arrives late.
            if (layoutCore == null) {
                return true;
            }
            layoutCore.clearHighlightItems();
            book.onHighlightsCleared();
            // Leaving highlight mode needs both the window controller and an opened book.
            if (mControl != null && layoutCore.isBookOpened()) {
                exitHighlightMode(true);
            }
            if (ideaManager != null) {
                ideaManager.clearCache();
            }
            checkCloudProgress();
            break;
        case 7007:
            if (viewHighLight != null && msg.obj != null && msg.obj instanceof TwoPointF) {
                viewHighLight.setPoints((TwoPointF) msg.obj, msg.arg1);
            }
            break;
        case 7008:
            if (viewHighLight != null) {
                viewHighLight.invalidate();
            }
            break;
        case 7009:
            applyDisplayState(msg.arg1 == 1);
            break;
        case 8000:
            onEventBegin();
            break;
        case 8001:
            onEventEnd();
            break;
        case 10101:
            openLink((String) msg.obj, false, true);
            break;
        case 10102:
            openLink((String) msg.obj, true, false);
            break;
        case 90001:
            loadBookContent();
            break;
        case 90002:
            closeMenu();
            break;
        case 90003:
            exitReader(false);
            break;
        case 90004:
            try {
                reopenBook();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            break;
        case 90005:
            exitReader(true);
            break;
        case 90006:
            showFirstPageTip();
            break;
        case 90007:
            onReachPageEnd(false);
            break;
        case 90008:
            onReachPageEnd(true);
            break;
        case 90009:
            // The book has not opened yet and more than two chapter requests have been made, so
            // the open fails instead of looping on downloads.
            if (!bookReady && needChapCount > 2) {
                failOpenWithDetail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                finish();
                break;
            }
            openChapter(msg.arg1, msg.arg2);
            break;
        case 90010:
            openChapterByScroll(msg.arg1, msg.arg2);
            break;
        case 90012:
        case 90013:
            openBookmarks(msg.arg1);
            break;
        case 90014:
            showAutoScrollWindow();
            break;
        case 90016:
            if (!isCloudBook()) {
                setBookIdAndPreload(msg.arg1);
            }
            break;
        case 90017:
            forceScreenOn();
            break;
        case 90018:
            stopAutoRead();
            break;
        case 90019:
            adjustAutoScrollSpeed(-1);
            break;
        case 90020:
            adjustAutoScrollSpeed(1);
            break;
        case 90022:
            stopAutoScroll();
            break;
        case 90023:
            onHighLightClick(msg.arg1);
            break;
        case 90024: {
            // The chapter index from the core is 0-based and is shifted to 1-based. A message with
            // no payload falls back to the current chapter.
            int clickPosition = msg.obj != null ? ((JNIMessageInts) msg.obj).x + 1 : layoutCore.getChapIndexCur() + 1;
            showHighLightAt(msg.arg1, msg.arg2, clickPosition, mHighLightRect);
        } break;
        case 90025:
            handleMessageAction((JNIMessageStrs) msg.obj, mHighLightRect);
            break;
        case 90026:
            handleJniMessage((JNIMessageStrs) msg.obj);
            break;
        case 90028:
            showAudioWindow((JNIMessageStrs) msg.obj, mHighLightRect);
            break;
        case 90029:
            showVideoWindow((JNIMessageStrs) msg.obj, mHighLightRect);
            break;
        case 90030:
            showImagePopup((JNIMessageStrs) msg.obj, msg.arg1, mHighLightRect, false);
            break;
        case 90031:
            showImagePopup((JNIMessageStrs) msg.obj, msg.arg1, mHighLightRect, true);
            break;
        case 90032:
            handleImageClick((JNIMessageStrs) msg.obj, mHighLightRect);
            break;
        case 90034:
            onLayoutProgress(msg.arg1);
            break;
        case 90035:
            onLayoutFinished();
            break;
        case 90036: {
            JNIMessageInts ints = (JNIMessageInts) msg.obj;
            setTouchRect(msg.arg1, msg.arg2, ints.x, ints.y);
        } break;
        case 90037:
            try {
                dismissPendingWindow();
                onPageNavigated(msg.arg1 == 1);
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.setResetButtonStatus(!book.getPosition().equals(book.getInitialPosition()));
                }
                if (readWidget != null) {
                    readWidget.onPaging();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            break;
        case 90038:
            incrementScrollLongCount();
            break;
        case 90041:
            ttsController.stop(BID.TTSStopBy.notRecord, false);
            // The TTS timeout is reset to 0 before the window closes, so a closed panel keeps no
            // countdown.
            if (mControl.isShowing(900000004)) {
                AbsWindow ttsWindow = mControl.getWindow(900000004);
                if (ttsWindow != null && ttsWindow instanceof WindowReadTTS) {
                    ((WindowReadTTS) ttsWindow).setTTSTimeout(0);
                }
                mControl.dissmiss(900000004);
            }
            break;
        case 90042:
            ttsController.stop(BID.TTSStopBy.back, true);
            break;
        case 90043:
            ttsController.resumePlay();
            break;
        case 90044:
            ttsController.pausePlay();
            break;
        case 90045:
            ttsController.setListenEnabled(false);
            ttsController.stopSpeaking();
            ttsController.setListenEnabled(true);
            break;
        case 90046:
            ttsController.showPanel();
            break;
        case 90047:
            ttsController.restart(true);
            break;
        case 90048:
            dispatchTtsTouch((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
            break;
        case 90049:
            if (guideHelper != null && guideHelper.isShowing()) {
                guideHelper.dismiss();
            }
            if (mControl.isShowing(900000004)) {
                mControl.dissmiss(900000004);
            } else {
                showTtsWindow(0);
            }
            break;
        case 90050:
            openChapterByTts(msg.arg1, msg.arg2);
            break;
        case 90052:
            if (galleryManager != null) {
                galleryManager.show(mHighLightRect, 2, msg.arg2, msg.arg1, true);
            }
            break;
        case 90053:
            if (galleryManager != null) {
                galleryManager.show(mHighLightRect, 1, msg.arg2, msg.arg1, false);
            }
            break;
        case 90054:
            if (galleryManager != null) {
                galleryManager.show(mHighLightRect, 2, msg.arg2, msg.arg1, false);
            }
            break;
        case 90055:
            handleAdMessage((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
            break;
        case 90056:
        case 90058: {
            ChapFeeTracer.getInstance().reset();
            String traceMsg = (msg.what == 90056) ? "chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" : "chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=";
            traceMsg = traceMsg + msg.arg1 + ",chapter=";
            // Cloud chapters are sent 1-based. For example, arg2 = 4 gives 5. Other books use the
            // value -9527 instead of a chapter.
            int chapterIdx = isCloudBook() ? msg.arg2 + 1 : -9527;
            ChapFeeTracer.getInstance().append(traceMsg + chapterIdx);
            if (msg.what == 90056) {
                requestDrmToken(msg.arg1, chapterIdx);
            } else {
                refreshDrmToken(msg.arg1, chapterIdx);
            }
        } break;
        case 90057:
            hideProgressDialog();
            syncDrmTimeStamp();
            break;
        case 90062: {
            JNIMessageStrs extraMsg = (JNIMessageStrs) msg.obj;
            if (extraMsg != null) {
                chapExtraMap.put(extraMsg.str1, extraMsg.str2);
            }
        } break;
        case 90064:
            handleMessageClick((JNIMessageStrs) msg.obj, mHighLightRect);
            break;
        case 90065:
            handleAdAction((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
            break;
        case 90066: {
            ConfigMgr mgr = ConfigMgr.getInstance();
            mgr.load();
            RenderConfig config = mgr.getReadConfig().buildRenderConfig();
            // idea bottom width
            float dividerX = ((contentWidth <= 0
                    ? DeviceInfor.DisplayWidth(getActivity())
                    : contentWidth) - APP.getResources().getDimensionPixelSize(com.vellelor.iReader.shiguang.R.dimen.txt_idea_bottom_width)) / 2;
            // The right edge is the left edge plus the bottom width. With the numbers above that
            // is 640.
            float spanRight = dividerX +
                    APP.getResources().getDimensionPixelSize(com.vellelor.iReader.shiguang.R.dimen.txt_idea_bottom_width);
            // With no measured height, the display height is used, minus the status bar when the
            // system bar is shown.
            float spanBottom = (contentHeight <= 0)
                    ? (DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ?
                    Util.getStatusBarHeight() : 0))
                    : contentHeight;
            // The popup anchor spans the info bar at the bottom of the page.
            float spanTop = spanBottom - config.getInfoBarHeight();
            showIdeaPopup(new Rect((int) dividerX, (int) spanTop, (int) spanRight, (int) spanBottom),
                    false, layoutCore.getChapIndexCur() + 1, 0, 0);
        } break;
        case 90067: {
            int resourceId = msg.arg1;
            int flag = msg.arg2;
            String resourceUrl = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + resourceId;
            String resourcePath = PATH.getSerializedEpubResPathName(resourceId, 0);
            serialepub.ResDownloadTask task = new serialepub.ResDownloadTask(resourceId, resourceUrl, resourcePath);
            serialepub.TaskExecutor.getInstance().execute(task, new taskevent.TaskObserver() {
                @Override
                public void onTaskFinish(taskevent.TaskObservable observableTask, boolean success, Object extras) {
                    APP.hideProgressDialog();
                    boolean renamed = success;
                    String finalPath = "";
                    String oldLogSnapshot = "";
                    if (success) {
                        // The downloaded file is renamed to a versioned path when the book is
                        // open, when the file exists, or when public resources are not yet ready.
                        // Otherwise the book is reopened.
                        if (bookReady || FILE.isExist(resourcePath)
                                || !com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper.isPubResReady(resourceId)) {
                            int version = core.getSerialEpubPubResVersion(resourcePath);
                            finalPath = PATH.getSerializedEpubResPathName(resourceId, version);
                            oldLogSnapshot = buildRenameErrorMsg(resourcePath, finalPath, true);
                            renamed = FILE.rename(resourcePath, finalPath);
                            if (!renamed) {
                                // A failed rename still counts as success when the target already
                                // exists, for example after an earlier download.
                                renamed = FILE.isExist(finalPath);
                            }
                            if (renamed) {
                                if (!bookReady) {
                                    reopenBook();
                                } else {
                                    layoutCore.notifyDownLoadChapFinish(true);
                                }
                            }
                        } else {
                            reopenBook();
                            return;
                        }
                    }
                    // Before the book opens, a failed resource closes the reader and gives
                    // diagnostics. After it opens, only the chapter load fails.
                    if (!renamed) {
                        if (!bookReady) {
                            StringBuilder detail = new StringBuilder();
                            detail.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                            detail.append(success);
                            if (!success) {
                                detail.append(" ; data=").append(extras == null ? "null" : extras.toString());
                            } else {
                                detail.append(" \uff1b ").append(Util.testWriteFile());
                                detail.append(" \uff1b ").append(oldLogSnapshot);
                                detail.append(" \uff1b ").append(buildRenameErrorMsg(resourcePath, finalPath, false));
                            }
                            detail.append("::");
                            failOpenWithDetail(9, null, detail.toString());
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    }
                }
            });
        } break;
        case 90069:
            if (ttsController != null) {
                ttsController.stop(BID.TTSStopBy.notRecord, true);
                if (book.getChapterIndex() != msg.arg1) {
                    layoutCore.onGotoChap(msg.arg1);
                }
            }
            break;
        case 90070:
            stopAutoScroll();
            if (book.getChapterIndex() != msg.arg1) {
                layoutCore.onNextPage(0, 0);
            }
            break;
        case 90071: {
            if (msg.obj == null || book == null || book.isLocalBook()) break;
            ReadOrder order = (ReadOrder) msg.obj;
            if (order == null || order.downloadInfo == null) break;
            if (order.downloadInfo.bookId == book.getBookItem().mBookID) {
                // The cache key joins the book id and chapter id with no separator. For example,
                // book 12 and chapter 3 give "123", which is also what book 1 and chapter 23 give.
                String cacheKey = String.valueOf(order.downloadInfo.bookId) + order.downloadInfo.chapterId;
                ReadOrder oldOrder = ChapterFeePresenter.readOrderCache.get(cacheKey);
                if (oldOrder != null) {
                    ChapterFeePresenter.readOrderCache.remove(cacheKey);
                    // A cached preview is carried over to the new order unless it is empty or the
                    // error marker.
                    if (!TextUtils.isEmpty(oldOrder.mPreReadValue) && !"fee_preview_load_error".equals(oldOrder.mPreReadValue)) {
                        order.mPreReadValue = oldOrder.mPreReadValue;
                    }
                }
                ChapterFeePresenter.readOrderCache.put(String.valueOf(order.downloadInfo.bookId) + order.downloadInfo.chapterId, order);
                if (order.downloadInfo != null && order.chargingInfo != null && order.chargingInfo.price > 0) {
                    // The chapter is reloaded only when the pay mode was unset (0), so the first
                    // priced order redraws the fee page.
                    boolean refreshFirst = mPresenter.payMode == 0;
                    mPresenter.payMode = order.downloadInfo.feeUnit;
                    mPresenter.batchOrderType = order.downloadInfo.feeUnit;
                    if (refreshFirst) {
                        reloadChapterHtml(-2);
                    }
                }
                // A missing charging info or a nonzero price means a fee page is needed. Preview
                // text is fetched only when a preview URL exists.
                if (order.chargingInfo == null || order.chargingInfo.price != 0) {
                    if (TextUtils.isEmpty(order.mPreReadValue)) {
                        if (TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
                            mPresenter.showPreReadContent = false;
                            reloadChapterHtml(order.downloadInfo.chapterId);
                        } else {
                            mPresenter.showPreReadContent = true;
                            mPresenter.requestPreRead(String.valueOf(order.downloadInfo.bookId), order);
                        }
                    } else {
                        mPresenter.showPreReadContent = true;
                    }
                }
            }
        } break;
        case 90072: {
            if (book != null && !book.isLocalBook()) {
                int downloadBookId = msg.arg1;
                if (downloadBookId != book.getBookItem().mBookID) {
                    break;
                }
                int chapterId = msg.arg2;
                String cacheKey = String.valueOf(downloadBookId) + chapterId;
                ReadOrder cachedOrder = ChapterFeePresenter.readOrderCache.get(cacheKey);
                // On a failed preview load, the error marker is stored so the fee page renders
                // without a preview and the fetch is not repeated.
                if (cachedOrder == null) {
                    ReadOrder fallbackOrder = new ReadOrder();
                    fallbackOrder.mPreReadValue = "fee_preview_load_error";
                    ChapterFeePresenter.readOrderCache.put(cacheKey, fallbackOrder);
                    reloadChapterHtml(chapterId);
                } else if (TextUtils.isEmpty(cachedOrder.mPreReadValue)) {
                    cachedOrder.mPreReadValue = "fee_preview_load_error";
                    reloadChapterHtml(chapterId);
                }
            }
            if (readMenuBar != null && readMenuBar.isShown()) {
                readMenuBar.refreshChapUI();
            }
        } break;
        case 90073: {
            try {
                if (msg.obj == null || book == null || book.isLocalBook()) break;
                int chapIdx = (Integer) msg.obj;
                reloadChapterHtml(chapIdx);
            } catch (Exception e) {
                // silently swallow
            }
        } break;
        case 200001: {
            Bundle adBundle = (Bundle) msg.obj;
            String posId = adBundle.getString("position_id");
            String adSrc = adBundle.getString("adSource");
            // Only READEND ad events change the source or make the container visible. A new source
            // rebuilds the ad layout.
            if (adSrc != null && "READEND".equalsIgnoreCase(posId)) {
                if (!adSrc.equalsIgnoreCase(adSource)) {
                    adSource = adSrc;
                    refreshAdLayout();
                }
                if (adContainer.getVisibility() != View.VISIBLE) {
                    setAdVisibility(View.VISIBLE, true);
                }
            }
        } break;
        case 200002: {
            Bundle adBundle = (Bundle) msg.obj;
            String posId = adBundle.getString("position_id");
            boolean valid = adBundle.getBoolean("adSourceValid");
            if ("READEND".equalsIgnoreCase(posId) && !valid) {
                setAdVisibility(View.GONE, false);
            }
        } break;
        case 910034:
            SPHelperTemp.getInstance().setBoolean("guideOld19", true);
            // Guide 19 is marked as seen and closed if it is on screen.
            if (guideHelper != null && guideHelper.getGuideId() == 19) {
                guideHelper.dismiss();
            }
            break;
        case 920001:
            // When a chapter pack is not pending, a successful result (arg1 1) tells the core the
            // download finished.
            if (!isChapPackPending && msg.arg1 == 1) {
                layoutCore.notifyDownLoadChapFinish(true);
            }
            reloadChapterHtml(-1);
            isChapPackPending = false;
            break;
        case 920002:
            if (needReopen) {
                APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.refresh_tip_error));
                finish();
            }
            break;
        case 920003:
            if (!isChapPackPending) {
                APP.showProgressDialog(com.torbedor.iReader.app.AppConstants.loadingTip,
                        new serialepub.ChapFeeManager.CancelListener());
            }
            // falls through
        case 920004:
            if (!bookReady) {
                finish();
            } else if (readMenuBar != null && readMenuBar.isShown()) {
                readMenuBar.refreshChapUI();
            }
            break;
        case 920005: {
            if (!bookReady) {
                String feeErrMsg = msg.obj == null ? "" : String.valueOf(msg.obj);
                // The error text is capped at 3000 characters before it is put in the report.
                feeErrMsg = feeErrMsg.length() > 3000 ? feeErrMsg.substring(0, 3000) : feeErrMsg;
                String errorMsg = "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::" + feeErrMsg;
                failOpenWithDetail(9, null, errorMsg);
                finish();
            } else {
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
            }
            if (readMenuBar != null && readMenuBar.isShown()) {
                readMenuBar.refreshChapUI();
            }
        } break;
        case 920008:
            showFeeTip();
            break;
        case 920017:
            refreshFeeTip();
            break;
        case 920018:
            handleChapPackFeeMessage(msg);
            break;
        default:
            handled = false;
            break;
        }
        // A message that is handled here never reaches the base handler.
        return handled || super.handleMessage(msg);
    }

    private void setAdVisibility(int visible, boolean needShadow) {
        if (adContainer != null) {
            if (adContainer.getVisibility() != visible) {
                adContainer.setVisibility(visible);
            }
        }

        if (frameLayout != null) {
            frameLayout.setNeedShadow(needShadow);
        }
    }

    private void refreshAdLayout() {
        if (adContainer == null || frameLayout == null) {
            return;
        }

        Bundle transact = getReadEndAdSize();
        // Layout params are reapplied only when the ad height changes, while adSource is refreshed
        // on every call that returns a size.
        if (transact != null) {
            ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
            int height = transact.getInt("command_param_ad_height");
            layoutParams.width = transact.getInt("command_param_ad_width");
            layoutParams.height = height;
            adSource = transact.getString("adSource");

            if (adHeight != height) {
                adHeight = height;
                frameLayout.setAdHeight(layoutParams.height);
                adContainer.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 按键事件交给排版引擎处理，有窗口显示时音量键不拦截
     */
    class ReaderKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // While a window is showing, volume keys are left to the system instead of the core.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            int jniKey, action;
            jniKey = Util.getJNIKeyEventCode(event);
            action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniKey, action);
        }

    }

    public void loadVipState() {
        updateBookUniques(book.getBookUniques());
        // The chapter patch reload runs later on the main handler and is skipped once the fragment
        // has left its activity; any exception it throws is swallowed.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    try {
                        layoutCore.reloadChapterPatchItem(false);
                        relayoutBookView();
                    } catch (Exception e1) {
                    }
                }
            }
        });
    }

    public void relayoutBookView() {
        bookView.requestLayout();
        scheduleRefresh();
    }

    /**
     * Coalesces refresh requests: isRefreshPending is set while a refresh is pending, so further calls
     * inside the 200 ms window are dropped, and the removeCallbacks/postDelayed pair leaves at
     * most one mRefreshRunnable queued.
     */
    private void scheduleRefresh() {
        if (isRefreshPending) {
            return;
        }
        isRefreshPending = true;
        getHandler().removeCallbacks(mRefreshRunnable);
        getHandler().postDelayed(mRefreshRunnable, 200);
    }

    private void applyRenderConfig() {

        ConfigMgr config = ConfigMgr.getInstance();
        config.load();
        Config_Read read_config = config.getReadConfig();
        RenderConfig renderConfig = read_config.buildRenderConfig();

        // Touch moves shorter than 1.5 times the system touch slop are not treated as moves by the
        // core.
        core.setMinMoveDistance((int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5));

        layoutCore.setConfigEffectMode(read_config.mBookEffectMode);
        layoutCore.setConfigEnableFlag(read_config.getEnableFlag());
        layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
        layoutCore.setConfigFontColor(renderConfig.getFontColor());
        layoutCore.setConfigLineSpaceInnerPer(read_config.mRead_Style.lineSpace * 0.5f);

        layoutCore.setConfigLineSpacePer(read_config.mRead_Style.lineSpace);
        layoutCore.setConfigSectSpaceInnerPer(read_config.mRead_Style.sectSpace);
        layoutCore.setConfigSectSpacePer(read_config.mRead_Style.sectSpace);

        layoutCore.setConfigScrollMode(read_config.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(read_config.mAutoScrollSpeed);

        layoutCore.setConfigFontFamily(read_config.mFontFamily);
        // The English font follows the Chinese font when set to the "follow Chinese" value;
        // otherwise its own family is used.
        layoutCore.setConfigFontEnFamily("跟随中文".equals(read_config.mFontEnFamily) ? read_config.mFontFamily : read_config.mFontEnFamily);
        layoutCore.setConfigDefFontSize(renderConfig.getDefFontSize());
        layoutCore.setConfigFontSize(renderConfig.getFontSize());
        layoutCore.setConfigInfobarFontSize(renderConfig.getInfobarFontSize());
        layoutCore.setConfigActiveImageBorder(3.0f);
        layoutCore.setConfigMargin(renderConfig.getMarginLeft(), renderConfig.getMarginTop(), renderConfig.getMarginRight(), renderConfig.getMarginBottom());
        boolean phoneHasNav = false;
        boolean screenPortrait = true;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ActivityBase) {
            phoneHasNav = ((ActivityBase) activity).phoneHasNav();
            screenPortrait = APP.isScreenPortrait;
        }
        // Extra top padding applies only when the device flag is on, neither the top info bar nor
        // the system bar is shown, the book has not loaded yet, and the screen is portrait or the
        // top pane of a multi-window split.
        boolean topExtraPadding = DeviceFlags.useExtraPadding && !read_config.mEnableShowTopInfobar && !read_config.mEnableShowSysBar && !isBookLoaded() && (screenPortrait || (APP.isInMultiWindowMode && (!APP.isInMultiWindowBottom)));
        boolean bottomExtraPadding = DeviceFlags.useExtraPadding && !read_config.mEnableShowBottomInfobar && !phoneHasNav && !isBookLoaded() && screenPortrait;
        boolean rightExtrapadding = DeviceFlags.useExtraPadding && !phoneHasNav && !screenPortrait;
        int toppadding = topExtraPadding ? DeviceFlags.extraPadding : renderConfig.getPaddingTop();
        int bottompadding = bottomExtraPadding ? DeviceFlags.extraPadding : renderConfig.getPaddingBottom();
        // In landscape without a navigation bar, the right padding is at least two thirds of the
        // device extra padding, e.g. extraPadding 90 gives a floor of 60.
        int rightpadding = rightExtrapadding ? Math.max(((DeviceFlags.extraPadding) * 2 / 3), renderConfig.getPaddingRight()) : renderConfig.getPaddingRight();

        // In landscape with extra padding, the left padding is at least 1.2 times
        // diffScreenPadding[0]; in portrait, or without the flag, the configured value is used as
        // is.
        int leftpading = !DeviceFlags.useExtraPadding || screenPortrait ? renderConfig.getPaddingLeft() : (int) Math.max(renderConfig.getPaddingLeft(), diffScreenPadding[0] * 1.2);
        layoutCore.setConfigPadding(leftpading, toppadding, rightpadding, bottompadding);
        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), read_config.mMiddleRidgeWidth));
        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));
        if (DeviceFlags.useExtraPadding && Util.isVivoPhone() && screenPortrait && !phoneHasNav) {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight(), renderConfig.getInfoBarHeight() + infoBarOffset);
        } else {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight());
        }
        // A layout direction stored with the book takes precedence over the reader-wide vertical
        // layout setting.
        if (book != null && book.hasVerticalLayout()) {
            isVerticalLayout = book.isVerticalLayout();
        } else {
            isVerticalLayout = read_config.mIsVLayout;
        }
        layoutCore.setConfigIsVerticalLayout(isVerticalLayout);
        if (highLighter != null) {
            highLighter.setIsVertical(isVerticalLayout);
            highLighter.setCurrentWidth(contentWidth, contentHeight);
        }
        // A new ConfigChanger is bound to layoutCore on every call, so it always reflects the
        // latest applied configuration.
        configChanger = new ConfigChanger(layoutCore);
        float left;
        float right;
        float bottom;
        float top;
        // With no surface width known yet (contentWidth <= 0), the idea rect is centred on the
        // display width; otherwise on the surface. The expression is (width - ideaWidth) / 2, e.g.
        // width 1080 and ideaWidth 200 give left 440 and right 640.
        left = ((contentWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : contentWidth) - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // With no surface height yet, the bottom falls back to the display height minus the status
        // bar when the system bar is shown; the rect then spans one info bar height above that
        // bottom.
        if (contentHeight <= 0) {
            bottom = DeviceInfor.DisplayHeight(getActivity())
                    - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0);
        } else {
            bottom = contentHeight;
        }
        top = bottom - renderConfig.getInfoBarHeight();
        RectF param = new RectF(left, top, right, bottom);
        layoutCore.setInformationIdeaRectParam(param);
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0);
    }

    private void updateFullscreenBackground() {
        // contentHeight / contentWidth is height / width; portrait surfaces at or above 1.89
        // (e.g. 2160 / 1080 = 2.0) count as tall screens and get the fullscreen background, as do
        // all non-portrait surfaces.
        if (!activity.isScreenPortrait()
                || contentHeight * 1.0f / contentWidth >= 1.89f) {
            layoutCore.setForceFullscreenBgContainLayout(true);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(false);
        }
    }

    private void initBookView() {

        bookView = (BookView) contentView.findViewById(R.id.bookview);

        // layoutCore is created and configured only once; later calls to initBookView reuse it and
        // only refresh per-book settings.
        if (layoutCore == null) {
            layoutCore = new LayoutCore(bookView);
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);
            applyRenderConfig();
        }

        layoutCore.setFineBook(book.isFineBook());
        ttsController.setLayoutCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearchListener();
        }
        // Only fine books may keep their embedded font, and only when the user allows font
        // switching; all other books always use the system font.
        if (book.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }

        bookView.setSurfaceCallback(null);
        bookView.setSurfaceListener(new BookView.SurfaceListener() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                exitHighlightMode(false);
            }

            @Override
            public void surfaceCreated() {

            }

            @Override
            public void surfaceDestroyed() {

            }
        });

        if (!bookView.isSoftwareRender()) {
            bookView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    layoutCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // contentWidth and contentHeight hold the last surface width and height; the
                    // layout is rebuilt only when the size actually changes, so repeated callbacks
                    // with the same size cost nothing.
                    if (contentWidth != width || contentHeight != height) {
                        contentWidth = width;
                        contentHeight = height;
                        applyRenderConfig();
                        updateFullscreenBackground();
                        layoutCore.onSurfaceChange(width, height);
                        // The configuration was just applied above, so a pending sConfigChanged is
                        // cleared here to keep onDrawFrame from applying it a second time.
                        sConfigChanged = false;
                        isAutoTurnPage = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    if (layoutCore != null) {
                        // Configuration changes flagged from outside the GL thread are picked up
                        // here, on the render thread, before the frame is drawn, reusing the last
                        // known surface size.
                        if (sConfigChanged) {
                            applyRenderConfig();
                            layoutCore.onSurfaceChange(contentWidth, contentHeight);
                            sConfigChanged = false;
                        }
                    }
                    layoutCore.onSurfaceDrawFrame();
                    // Rendering runs continuously: every frame asks for the next one.
                    bookView.requestRender();
                }
            });
        }
    }

    private void initHighLighter() {
        if (null == highLighter) {
            highLighter = new HighLighter(getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(book.getBookMarks());
        highLighter.setInsertAdListener(this);
    }

    private void initTouchListener() {
        gestureDetector = new BookGestureDetector(new BookGestureListener());
        if (book != null) {
            if (bookView != null) {
                bookView.setLongClickable(true);
                bookView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ttsController.onUserInteraction();
                        final int action = event.getAction() & MotionEvent.ACTION_MASK;
                        if (action == MotionEvent.ACTION_DOWN) {
                            if (null != readWidget) {
                                readWidget.closeMenu();
                            }
                        }
                        // 放大＆拖拽操作处理
                        final int ptCount = event.getPointerCount();
                        // Multi-touch handling comes first: an active zoom or pinch, then a
                        // pinched gallery image, then a new two-finger press. Each one replays the
                        // saved first event once before forwarding the current event.
                        if (ptCount > 1) {
                            if (zoomGestureHandler != null && (zoomGestureHandler.isZooming() || zoomGestureHandler.isPinching())) {
                                if (downEvent != null) {
                                    zoomGestureHandler.handleTouch(v, downEvent);
                                    // The stored down event is replayed only once and then
                                    // recycled, so it is never delivered twice or leaked.
                                    downEvent.recycle();
                                    downEvent = null;
                                }
                                boolean b = zoomGestureHandler.handleTouch(v, event);
                                // Any gesture-ending action deactivates the zoom handler, so the
                                // next touch starts fresh.
                                if (action == MotionEvent.ACTION_CANCEL ||
                                        action == MotionEvent.ACTION_DOWN ||
                                        action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                    zoomGestureHandler.setActive(false);
                                }

                                return b;
                            }
                            else if (galleryManager != null && galleryManager.getCurrentPinchImage() != null) {
                                if (touchEvent != null) {
                                    galleryManager.getCurrentPinchImage().onTouchEvent(touchEvent);
                                    touchEvent.recycle();
                                    touchEvent = null;
                                }
                                return galleryManager.getCurrentPinchImage().onTouchEvent(event);
                            }
                            // 双指按下判定
                            else if (action == MotionEvent.ACTION_POINTER_DOWN && ptCount == 2) {
                                // If the core accepts a two-finger press, copies of the event are
                                // kept as POINTER_DOWN so that zoom or gallery handlers, which
                                // become active later, receive a matching start event.
                                if (layoutCore.onTwoFingerPress((int) event.getX(0),
                                        (int) event.getY(0), (int) event.getX(1), (int) event.getY(1))) {
                                    if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                        // compatible part 1: break phone's inner
                                        // gesture detector
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                        gestureDetector.onTouchEvent(event);
                                    }
                                    downEvent = MotionEvent.obtain(event);
                                    downEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                    touchEvent = MotionEvent.obtain(event);
                                    touchEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                    return true;
                                }
                            }
                        }
                        if (ptCount == 1) {
                            // 画廊图片触摸处理
                            if (galleryManager != null && ((event.getAction() != MotionEvent.ACTION_DOWN && isFromShelf) || galleryManager.isTouchInOrigin(event))) {
                                if (motionEvent != null) {
                                    galleryManager.handleTouchEvent(motionEvent);
                                    motionEvent.recycle();
                                    motionEvent = null;
                                }
                                boolean b = galleryManager.handleTouchEvent(event);
                                if (b) {
                                    // isFromShelf keeps the gallery gesture open until CANCEL, UP
                                    // or OUTSIDE ends it.
                                    isFromShelf = event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_OUTSIDE;
                                    return b;
                                }
                            } else {
                                isFromShelf = false;
                            }
                            // Every single-pointer down is saved so the gallery can be handed the
                            // down event if it claims the gesture later.
                            if (action == MotionEvent.ACTION_DOWN && ptCount == 1) {
                                motionEvent = MotionEvent.obtain(event);
                                motionEvent.setAction(MotionEvent.ACTION_DOWN);
                            }
                        }
                        boolean consume = false;
                        // While a panel is showing, touches reach no gesture handling and are
                        // reported as not consumed.
                        if (!isPanelShowing())
                            consume = gestureDetector.onTouchEvent(event);

                        return consume;
                    }
                });
            }
        }
    }

    private void initKeyListener() {
        keyListener = new ReaderKeyListener();
    }

    private void registerTimeBatteryReceiver() {
        // Registers at most once while mIdeaReceiver is set; a failed registration is logged and
        // leaves the receiver field set.
        if (mIdeaReceiver == null) {
            mIdeaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        time.setToNow();
                        // Before layoutCore exists, time and battery values go to the static core
                        // setters so they are ready when the layout is built.
                        if (layoutCore == null) {
                            core.setInformationTimeStatic(time.format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(time.format("%H:%M"));
                        }

                        if (book != null) {
                            BookItem item = book.getBookItem();
                            // Each minute tick records one unit of reading time for the open book.
                            if (item != null) ReadTimeManager.getInstance().saveReadRecord(item.mName, item.mFile,
                                    item.mBookID, 1);
                        }

                        if (mBrowserLayout != null) {
                            mBrowserLayout.refresh();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Battery level is level / scale, e.g. 45 / 100 = 0.45; missing extras
                        // default to 0 and 100.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        if (layoutCore == null) {
                            core.setInformationPowerStatic((float) level / (float) scale);
                        } else {
                            layoutCore.setInformationPowerParam((float) level / (float) scale);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);

            try {
                getActivity().registerReceiver(mIdeaReceiver, filter);
            } catch (Throwable e) {
                LOG.e(e);
            }

        }
    }

    /**
     * Unregistering an unregistered receiver throws; the exception is caught, and the field is
     * always cleared so a later register creates a fresh receiver.
     */
    private void unregisterTimeBatteryReceiver() {
        try {
            getActivity().unregisterReceiver(mIdeaReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mIdeaReceiver = null;
        }
    }

    private void initTtsListener()
    {
        ttsController.setListener(new TtsListener()
        {
            @Override
            public void onStatusChanged(TTSStatus status)
            {
                switch (status)
                {
                    case Play:
                        // Falls back to the book item's numeric id when no bookId string was set,
                        // so statistics always carry some id.
                        String bookID = TextUtils.isEmpty(BookBrowserFragment.this.bookId) ? String.valueOf(book.getBookItem().mBookID) : BookBrowserFragment.this.bookId;
                        String chapterID = String.valueOf(getCurrentChapterId());
                        // The stats task gets the book and chapter before start so the playing
                        // session is recorded against the current chapter.
                        bookStatsTask.setBookId(bookID).setChapterId(chapterID);
                        bookStatsTask.start();
                        break;
                    case Pause:
                    case Stop:
                        bookStatsTask.stop();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTtsShow()
            {
                // Window id 900000004 is the TTS window; opening it only when it is not already
                // shown avoids stacking a second copy.
                if (!mControl.isShowing(900000004))
                {
                    showTtsWindow(1);
                }
            }

            @Override
            public void onTtsHide()
            {
                if (mControl.isShowing(900000004))
                {
                    // The window checked (900000004, the TTS window) is the one dismissed.
                    mControl.dissmiss(900000004);
                }
            }

            @Override
            public void onChapterStart()
            {
                scheduleRestReminder();
                scheduleIdleTimer();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId = String.valueOf(book.getChapterIndex());
                // Stops the stats task from counting while the chapter task runs, so the two tasks
                // do not record the same time twice.
                bookStatsTask.setRunning(false);
                // Chapter id here is the current chapter index, not getCurrentChapterId as used on
                // Play, so the two ids can differ for the same chapter.
                bookTask.setBookId(bookId).setBookType(BookBrowserFragment.this.bookType).setChapterId(chapterId);
                bookTask.start();
            }

            @Override
            public void onChapterEnd()
            {
                // Chapter end undoes what onChapterStart scheduled; the reminder and idle timer
                // must be cancelled here or they keep firing between chapters.
                cancelRestReminder();
                cancelIdleTimer();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId = String.valueOf(book.getChapterIndex());
                // Order matters: the chapter task is stopped before the stats task resumes, so
                // only one of them is counting at a time.
                bookTask.stop();
                bookStatsTask.setBookId(bookId).setBookType(BookBrowserFragment.this.bookType).setChapterId(chapterId);
                bookStatsTask.start();
            }

            @Override
            public void onModeChanged(int mode)
            {
                // The config is updated first so the TTS window, if shown, reads the new voice
                // settings when it refreshes its text.
                configChanger.ttsModeTo(mode);
                if (mControl.isShowing(900000004))
                {
                    AbsWindow win = mControl.getWindow(900000004);
                    // The instanceof check also rejects null, so a missing or differently typed
                    // window under this id is ignored.
                    if (win != null && win instanceof WindowReadTTS)
                    {
                        ((WindowReadTTS) win).setTTSCheckText(mode, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onTimeoutChanged(int minute)
            {
                if (mControl.isShowing(900000004))
                {
                    AbsWindow win = mControl.getWindow(900000004);
                    if (win != null && win instanceof WindowReadTTS)
                    {
                        ((WindowReadTTS) win).setTTSTimeout(minute);
                    }
                }
            }
        });
    }

    private void initSearchListener()
    {
        searcher.setListener(new Searcher.OnSearchListener()
        {
            private WindowReadSearch findSearchWindow()
            {
                // Returns null when no window is registered under 800000000 or it is not a search
                // window, so callbacks after the window closes are dropped.
                AbsWindow win = mControl.getWindow(800000000);
                return win instanceof WindowReadSearch ? (WindowReadSearch) win : null;
            }

            @Override
            public void onSearchStart()
            {
                WindowReadSearch win = findSearchWindow();
                if (win != null)
                {
                    win.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean end, boolean findItem)
            {
                WindowReadSearch win = findSearchWindow();
                if (win != null)
                {
                    // end true reports the final result with findItem; otherwise a partial result
                    // has arrived and the search keeps going.
                    if (end)
                    {
                        win.onSearchEnd(findItem);
                    }
                    else
                    {
                        win.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange()
            {
                WindowReadSearch win = findSearchWindow();
                if (win != null)
                {
                    win.onSearchChange();
                }
            }
        });
    }

    private void initTouchListeners()
    {
        // Without a book view there is nothing to attach to, and keyListener stays unset.
        if (bookView == null)
        {
            return;
        }
        bookView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
        keyListener = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return false;
            }
        };
    }

    public boolean isLastPagePatch()
    {
        return lastPagePatch;
    }

    // Remembers whether the current page is a patch page
    public void rememberPatchPage()
    {
        // Captures the state now so isLastPagePatch can report it after the page has changed.
        lastPagePatch = isPatchPageCurrent();
    }

    public boolean isPatchPageCurrent()
    {
        // Reports false while no layout core exists, for example before the book is opened.
        return layoutCore != null ? layoutCore.isPatchPageCur() : false;
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isSwitchOn)
    {
        if (layoutCore != null)
        {
            // Both branches apply the same setting, so the system font switch takes effect for
            // every book type while a layout core exists.
            if (book instanceof TxtBook && book.isLoaded())
            {
                layoutCore.setIsMainTextUseSystemFont(isSwitchOn);
            }
            else
            {
                layoutCore.setIsMainTextUseSystemFont(isSwitchOn);
            }
        }
        // The click event is sent even when no layout core exists, with type open or close
        // following the switch.
        EventMapData map = new EventMapData();
        map.page_type = "font";
        map.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", isSwitchOn ? "open" : "close");
        map.ext = ext;
        Util.clickEvent(map);
    }

    public boolean isPageTurnEnabled()
    {
        // Returns the smooth-scroll flag, which starts as true.
        return mIsSmoothScroll;
    }

    /**
      * Opens the read menu if it can open, or closes it if it is open; nothing happens before the
      * book is opened or while a guide overlay is showing.
      */
    public void toggleReadMenu() {
        if (layoutCore == null || !layoutCore.isBookOpened())
            return;

        if (guideHelper != null && guideHelper.isShowing())
            return;

        // The idea guide is checked 200 ms later, after the menu has had time to appear, and only for
        // books with a nonzero id on pages that allow ideas.
        frameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (book != null
                        && book.getBookItem() != null
                        && book.getBookItem().mBookID != 0
                        && layoutCore.isCurtPageSupportWriteIdea()
                        && GuideManager.needShowGuide("guide_idea_menu_bottom", 1001)) {
                    if (guideHelper == null) {
                        guideHelper = new GuideHelper();
                    }

                    guideHelper.show(getActivity(), frameLayout, "guide_idea_menu_bottom");
                }
            }
        }, 200);


        // Any pending window is dropped first so it cannot stack on top of the menu.
        dismissPendingWindow();

        // Window 900000000 is the read menu bar; window 900000004 is closed first when it blocks the
        // menu from opening, and if neither applies the toggle does nothing.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else {
            if (!mControl.canOpenMenu()) {
                if (!mControl.isShowing(900000004)) {
                    return;
                }
                mControl.dissmiss(900000004);
            }

            // The navigation bar is shown before the menu is built; in immersive mode the build waits
            // 100 ms so the bar can settle, otherwise it runs at once.
            SystemBarUtil.openNavigationBar(getActivity());
            final boolean isEnableImmersive = isImmersive();
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Menu state is checked again inside the delayed task because it may have changed during
                    // the delay.
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                    } else {
                        if (!mControl.canOpenMenu()) {
                            if (!mControl.isShowing(900000004)) {
                                return;
                            }
                            mControl.dissmiss(900000004);
                        }


                        // The previous bar's progress range and position are carried over to the new bar; on
                        // the first open all three stay 0.
                        boolean isGiftSwitchOn = book instanceof SerializedEpubBook && ((SerializedEpubBook) book).isGiftSwitchOn();
                        int Max = 0;
                        int Min = 0;
                        int CurProgress = 0;
                        if (readMenuBar != null) {
                            Max = readMenuBar.mMaxValue;
                            Min = readMenuBar.mMinValue;
                            CurProgress = readMenuBar.mCurProgress;
                        }

                        readMenuBar = new ReadMenu_Bar(getActivity(), book.getBookItem().mBookID, layoutCore.isCurtPageSupportWriteIdea(), isGiftSwitchOn);
                        readMenuBar.setProgress(Max, Min, CurProgress);

                        readMenuBar.isImmersive = isEnableImmersive;
                        readMenuBar.setAddBkVisible(!isAddedToBookshelf && isCloudBookPending());
                        // Night mode is derived from the theme name prefix rather than a separate flag, so a
                        // renamed night theme would not be detected.
                        isNightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
                        readMenuBar.setNightCheck(isNightMode);

                        readMenuBar.setListenerBright(new ListenerBright() {

                            @Override
                            public void onSwitchSys(boolean open) {
                                configChanger.enableAutoBrightness(open);
                                // The config is read back after enableAutoBrightness so the brightness source
                                // follows the stored value, and the event records 1 for system and 0 for
                                // configured brightness.
                                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                                    activity.setBrightnessToSystem();
                                    ArrayMap<String, String> tg = new ArrayMap<>();
                                    tg.put("tg", "1");
                                    BEvent.event("bkmu0703", tg);
                                } else {
                                    activity.setBrightnessToConfig();
                                    ArrayMap<String, String> tg = new ArrayMap<>();
                                    tg.put("tg", "0");
                                    BEvent.event("bkmu0703", tg);
                                }
                            }

                            @Override
                            public void onSwitchNight(boolean open) {
                                configChanger.enableNightMode(open, book.isLocalBook());

                                ArrayMap<String, String> tg = new ArrayMap<>();
                                String s;
                                if (open) {
                                    s = "1";
                                } else {
                                    s = "0";
                                }
                                tg.put("tg", s);
                                BEvent.event("bkmu0701", tg);
                            }

                            @Override
                            public void onChangeBright(float brightness) {

                            }

                        });
                        readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
                            @Override
                            public void menuOpen(int top) {
                                if (isDragging) {
                                    isDragging = false;
                                }
                            }

                            @Override
                            public void menuClose(int top) {

                            }
                        });


                        initReadMenuBar(readMenuBar);

                        LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                        // With the system bar normally hidden, it is shown while the menu is open and the bar
                        // is padded by the header height; onClosed hides it again.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
                            activity.showSystemStatusBar();
                            readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                        }

                        readMenuBar.setMenus(IMenu.initReadMenu());

                        // The page text is captured when the menu opens, so an idea written from the menu
                        // refers to that page even if the page changes later.
                        final String ideaFrom = layoutCore.getPageContent();

                        readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Fee preview pages cannot take ideas; a toast is shown instead.
                                if (layoutCore.isHtmlFeePageCur()) {
                                    APP.showToast(com.vellelor.iReader.shiguang.R.string.book_pre_read_idea);
                                } else {
                                    Bundle bundle = IdeaDialog.buildArguments(ideaFrom, "", ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself, (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0));
                                    saveIdeaBundle(bundle);

                                    ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {
                                        @Override
                                        public void onSubmit(String result, String noteFrom, boolean isEnableSendIdeaOnlyForslef) {
                                            mControl.dissmiss(900000002);
                                            setIdeaContent(result, noteFrom, isEnableSendIdeaOnlyForslef);
                                            // The submitted text is always passed to setIdeaContent, but it is saved
                                            // only when non-empty.
                                            if (!TextUtils.isEmpty(result)) {
                                                saveIdea(result, noteFrom, isEnableSendIdeaOnlyForslef);
                                            }
                                        }
                                    }, bundle);
                                    ideaDialog.show();

                                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                                    hashMap.put("way", "0");
                                    BEvent.event("bkmu_idea", hashMap);

                                    if (mControl.canCloseMenu()) {
                                        mControl.dissmiss(900000000);
                                    }
                                }
                            }
                        });
                        readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
                            @Override
                            public void onOpened(int windowId) {
                            }

                            @Override
                            public void onClosed(int windowId) {
                                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                                    SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
                                    activity.hideSystemStatusBar();
                                }
                                // The navigation bar is hidden again only when window 900000001 is not showing and
                                // the activity is still alive.
                                if (!mControl.isShowing(900000001)
                                        && getActivity() != null
                                        && !getActivity().isFinishing()) {
                                    SystemBarUtil.closeNavigationBar(getActivity());//去除虚拟按键
                                }
                            }
                        });
                        readMenuBar.setListenerMenuBar(new ListenerMenuBar() {


                            @Override
                            public void onMenuBar(int windowId, int buttonId, int left, int top) {
                                switch (buttonId) {
                                    case 1: {
                                        BEvent.event("bkmu01");
                                        mControl.dissmiss(windowId);
                                        // Exit waits 100 ms after the menu is dismissed, so finishing does not cut off
                                        // the dismiss.
                                        getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 100);

                                        break;
                                    }
                                    case 2: {
                                        BEvent.event("bkmu02");
                                        showSearchWindow();
                                        break;
                                    }
                                    case 3: {
                                        if (layoutCore.isHtmlFeePageCur()) {
                                            APP.showToast(com.vellelor.iReader.shiguang.R.string.book_pre_read_book_mark);

                                        } else {
                                            BEvent.event("bkmu03");
                                            TaskMgr.getInstance().addFeatureTask(7);
                                            boolean addResult = false;
                                            // Passing null, 0, 0 means the mark is for the current page; an existing
                                            // mark and a failed add both show the same failure toast.
                                            if (book.hasBookMark(null, 0, 0)) {
                                                APP.showToast(getResources().getString(
                                                        com.vellelor.iReader.shiguang.R.string.toast_read_add_mark_fail));
                                            } else {
                                                addResult = book.addBookMark(null, 0, 0);
                                                if (addResult) {
                                                    if (highLighter != null) {
                                                        highLighter.setBookMarks(book.getBookMarks());
                                                    }
                                                    // The page is redrawn unless effect mode 3 is active on a single page,
                                                    // where the redraw is skipped.
                                                    if (layoutCore.getcurrentEffectMode() != 3 ||
                                                            layoutCore.isTwoPage()) {
                                                        layoutCore.onRefreshPage(false);
                                                    }
                                                } else {
                                                    APP.showToast(getResources().getString(
                                                            com.vellelor.iReader.shiguang.R.string.toast_read_add_mark_fail));
                                                }
                                            }

                                            SystemBarUtil.closeNavigationBar(getActivity());
                                        }
                                        break;
                                    }
                                    case 4: {
                                        BEvent.event("func_more");
                                        // The popup is 170 dp wide on screens with density up to 1.5 and 150 dp on
                                        // denser ones.
                                        int moreWidth = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                                        ReadHeadMenu headMenu = new ReadHeadMenu(book);
                                        headMenu.show(getActivity(), mControl, this
                                                , (book != null && !book.isLocalBook() && book.getBookItem().mBookOverStatus == 0 && book.getBookItem().mBookID != 0)
                                                , isUpdateNotifyOn, true
                                                , true
                                                , top, moreWidth, highLighter.currPageIsHasBookMark(), true);
                                        break;
                                    }
                                    case 6: {
                                        mControl.dissmiss(windowId);
                                        mPresenter.requestVipInfo();
                                        break;
                                    }
                                    case 8: {
                                        // Opening the circle clears its recent-count badge for this book first; books
                                        // without a positive id have no counter.
                                        if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
                                            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
                                        }
                                        openBbs();
                                        break;
                                    }
                                    case 9: {
                                        // With the privilege available the menu is dismissed normally; otherwise it
                                        // closes without animation before the TTS flow starts.
                                        if (PrivilegeManager.getInstance().isAvailable(true)) {
                                            mControl.dissmiss(windowId);
                                        } else
                                            readMenuBar.closeWithoutAnimation();

                                        boolean isTtsReady = canStartTts();
                                        if (isTtsReady) {
                                            // When TTS can start and fees are supported, the user picks the read type;
                                            // otherwise TTS starts at once.
                                            if (isFeeSupported()) {
                                                showReadTypeDialog();
                                            } else {
                                                startTts();
                                            }
                                        }
                                        // Reporting is wrapped so a missing book item or any reporter failure cannot
                                        // abort the TTS click.
                                        try {
                                            BehaviorReporter.reportTtsClick(book.getBookItem().mName, bookId, isTtsReady);
                                        } catch (Throwable e) {
                                            // reporting is best-effort
                                        }
                                        break;
                                    }
                                    case 10: {
                                        BEvent.event("check_issues");
                                        openCheckIssues(windowId);
                                        break;
                                    }
                                    case 11: {
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        break;
                                    }

                                    //顶部选项 点击打赏
                                    case 12: {
                                        ArrayMap<String, String> reward = new ArrayMap<>();
                                        reward.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                        reward.put("bid", String.valueOf(book.getBookItem().mBookID));
                                        // The chapter index is zero-based, so 1 is added for the reported chapter
                                        // number.
                                        reward.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                                        reward.put("type", "book");
                                        BEvent.event("bkReward", reward);
                                        String url = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                        EntranceHelper.openUrl(getActivity(),
                                                url,
                                                false,
                                                false);
                                        break;
                                    }
                                    //笔记 隐藏
                                    case 14: {
                                        SPHelper.getInstance().setIdeaSwitch(false);
                                        scheduleRefresh();
                                        ArrayMap<String, String> tg = new ArrayMap<>();
                                        tg.put("tg", "0");
                                        BEvent.event("bkmu_hide", tg);
                                        break;
                                    }
                                    //笔记 显示
                                    case 15: {
                                        SPHelper.getInstance().setIdeaSwitch(true);
                                        // Turning ideas back on reloads them for the current chapter; the engine
                                        // chapter id is zero-based, so 1 is added.
                                        ideaManager.loadIdeas(currentChapterId + 1, ideaChangeListener);
                                        scheduleRefresh();
                                        ArrayMap<String, String> tg = new ArrayMap<>();
                                        tg.put("tg", "1");
                                        BEvent.event("bkmu_hide", tg);
                                        break;
                                    }
                                    // 删除书签
                                    case 16: {
                                        BEvent.event("bkmu03");
                                        TaskMgr.getInstance().addFeatureTask(7);
                                        ArrayList<BookMark> bookMarks = new ArrayList<>();
                                        // Only marks whose positions fall on the current page are removed.
                                        for (BookMark item : highLighter.getBookMarks()) {
                                            if (layoutCore.isPositionInCurPage(item.mPositon)) {
                                                bookMarks.add(item);
                                            }
                                        }
                                        if (bookMarks.size() > 0) {
                                            boolean deleteMarkResult = book.deleteBookMarks(bookMarks);
                                            // On success the removed marks are taken out of the highlighter's list; on
                                            // failure the list is reloaded from the book so it matches what was stored.
                                            if (deleteMarkResult) {
                                                highLighter.getBookMarks().removeAll(bookMarks);
                                                updateBookUniques(bookMarks);
                                            } else {
                                                highLighter.setBookMarks(book.getBookMarks());
                                            }
                                            if (layoutCore.getcurrentEffectMode() != 3 ||
                                                    layoutCore.isTwoPage()) {
                                                layoutCore.onRefreshPage(false);
                                            }
                                        }
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        break;
                                    }
                                    case 18: {
                                        isAddedToBookshelf = true;
                                        GdtActionTracker.logAddToWishlist();
                                        APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.toast_add_bookshelf_success));
                                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                                        params.put("page_type", "reading");
                                        params.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                        params.put("cli_res_type", "fn_join_bookshelf");
                                        PluginRely.clickEvent(params, true, null);
                                        break;
                                    }
                                    case 21: {
                                        // Update notifications need a login; without one the login screen opens and
                                        // nothing else happens.
                                        if (!PluginRely.isLoginSuccess()) {
                                            PluginRely.login(getActivity());
                                            break;
                                        }
                                        // The setting is changed directly when notifications are allowed, or when it
                                        // is on (to turn it off); otherwise the permission warning is shown.
                                        if (PushHelper.isNotificationEnabled() || isUpdateNotifyOn) {
                                            changeUpdateNotify();
                                        } else {
                                            showPushPermissionWarning();
                                        }

                                        break;
                                    }
                                    case 22: {
                                        openSendGiftPage();
                                        break;
                                    }
                                    case 23: {
                                        mControl.dissmiss(windowId);
                                        mPresenter.shareApk();
                                        break;
                                    }
                                    case 38: {
                                        mControl.dissmiss(windowId);
                                        showBookInfo();
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        });
                        readMenuBar.setIWindowMenu(new IWindowMenu() {
                            @Override
                            public void onClickItem(MenuItem item, View view) {
                                if (item == null) {
                                    return;
                                }
                                switch (item.mId) {
                                    case 5: {
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        // The navigation bar closes before the catalog opens, and the catalog waits
                                        // 200 ms so the two transitions do not overlap.
                                        getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                BEvent.event("bkmu_catalog");
                                                showCatalogAndNotes(false);
                                            }
                                        }, 200);

                                        break;
                                    }
                                    case 6: {
                                        showReadProgressWindow();
                                        break;
                                    }
                                    case 1: {
                                        BEvent.event("bkmu12");
                                        showFontWindow();
                                        break;
                                    }
                                    case 3: {
                                        if (book != null && book.getBookItem() != null) {
                                            String resourceType = "button_bar";
                                            String rSec = "\u5e95\u90e8\u6309\u94ae\u680f";//底部按钮栏
                                            BehaviorReporter.reportMenuClick("reading", book.getBookItem().mName,
                                                    bookId, "light", "\u4eae\u5ea6",//亮度
                                                    resourceType, rSec, null);
                                        }
                                        showBrightnessWindow();
                                        break;
                                    }
                                    case 7: {
                                        showReaderSettings();
                                        break;
                                    }
                                    case 9: {
                                        toggleNightMode();
                                        break;
                                    }
                                    case 14: {
                                        toggleScreenDirection();
                                        break;
                                    }


                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onLongClickItem(MenuItem item, View view) {

                            }
                        });


                        readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                            @Override
                            public void onViewShow(int tagid, View view) {

                                switch (tagid) {
                                    case 4:
                                        // The more-menu red dot shows only when the book has a positive red-point
                                        // count.
                                        if (ReadHeadMenu.getRedPointCount(getBookIntId()) > 0) {
                                            view.setVisibility(View.VISIBLE);
                                        } else {
                                            view.setVisibility(View.GONE);
                                        }

                                        break;

                                    //语音朗读 插件：小红点
                                    case 9:
                                        String path = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                                        FileDownload mDownloadTask = FileDownloadManager.getInstance().getTask(path);

                                        float local_version = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
                                        PluginManager PluginMgr = new PluginManager("plugin_tts");
                                        double cur_version = PluginUtil.getPluginNewestVersion("plugin_tts");

                                        // The TTS red dot shows only when a download task exists, the stored plugin
                                        // version is below the newest one, and the manager reports an update.
                                        if (mDownloadTask != null && local_version < cur_version && PluginMgr.hasUpdate(cur_version)) {
                                            view.setVisibility(View.VISIBLE);
                                        } else {
                                            view.setVisibility(View.GONE);
                                        }

                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                        readMenuBar.setAudioShowClickListener(new PlayTrendsView.OnPlayListener() {
                            @Override
                            public void onExpose() {
                                // The play exposure event is sent at most once per fragment instance, no matter
                                // how often the menu is reopened.
                                if (!hasExposedPlay) {
                                    Map<String, String> params = new ArrayMap<String, String>();
                                    params.put("page_type", "reading");
                                    params.put("page_key", getBookIdString());
                                    params.put("cli_res_type", "expose");
                                    params.put("block_type", "fn_play");
                                    BEvent.showEvent(params, true, null);
                                    hasExposedPlay = true;
                                }
                            }

                            @Override
                            public void onPlayClick() {
                                Map<String, String> params = new ArrayMap<String, String>();
                                params.put("page_type", "reading");
                                params.put("page_key", getBookIdString());
                                params.put("cli_res_type", "fn_play");
                                BEvent.clickEvent(params, true, null);
                            }
                        });

                        // The bar is shown before the magazine and package flags are set on it.
                        mControl.show(900000000, readMenuBar);
                        readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);

                        // Types 10 and 24 show the package order entry.
                        if (book.getBookItem().mType == 10
                                || book.getBookItem().mType == 24) {
                            readMenuBar.VISIBLEPackOrder();
                        }


                        frameLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 200 ms after the menu is shown so the gift button is laid out; the gift
                                // guide appears only once, for books with a nonzero id and the gift switch on.
                                if (book == null
                                        || book.getBookItem() == null
                                        || book.getBookItem().mBookID == 0) {
                                    return;
                                }

                                boolean hasShowed = SPHelperTemp.getInstance().getBoolean("guide_send_gift", false);

                                if (!hasShowed) {
                                    boolean isGiftSwitchOn = book instanceof SerializedEpubBook && ((SerializedEpubBook) book).isGiftSwitchOn();

                                    if (isGiftSwitchOn) {
                                        boolean isGiftBtnVisible = false;
                                        // When the bar is gone the gift button is assumed visible, so the guide still
                                        // shows.
                                        if (readMenuBar == null) {
                                            isGiftBtnVisible = true;
                                        } else if (readMenuBar.isGiftShown()) {
                                            isGiftBtnVisible = true;
                                        }

                                        if (isGiftBtnVisible) {
                                            if (guideHelper == null) {
                                                guideHelper = new GuideHelper();
                                            }

                                            guideHelper.show(getActivity(), frameLayout, "guide_send_gift");
                                        }
                                    }
                                }
                            }
                        }, 200);
                    }
                }
            }, isEnableImmersive ? 100 : 0);
        }
    }

    private void handleDanMu(DanMuItem danMu) {
    }

    /**
     * Shows the push-permission dialog and logs an exposure event. Click events are only logged
     * when the book and its item are available.
     */
    public void showPushPermissionWarning() {
        AlertDialogController alertController = new AlertDialogController();
        String title = "";
        String message = getString(R.string.warn_push_permission);
        alertController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object _obj) {
                // 12 is the "no" button, which only logs a cancel. 11 is "go to settings". Any
                // other code, or a detached fragment, ends here without opening anything.
                if (what == 12) {
                    if (BookBrowserFragment.this.book != null && BookBrowserFragment.this.book.getBookItem() != null) {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_name", BookBrowserFragment.this.book.getBookItem().mName);
                        params.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                        params.put("cli_res_type", "cancel");
                        params.put("block_type", "window");
                        params.put("block_name", "禁用提示弹窗");
                        params.put("block_id", "");
                        params.put("block_pos", "");
                        PluginRely.clickEvent(params, true, null);
                    }
                    return;
                } else if (BookBrowserFragment.this.getActivity() == null || what != 11) {
                    return;
                }

                Intent intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityMySetting.class);
                // 36866 is the request code the host activity receives when the settings screen
                // returns.
                BookBrowserFragment.this.getActivity().startActivityForResult(intent, 36866);
                PluginRely.overridePendingTransition();
                if (BookBrowserFragment.this.book != null && BookBrowserFragment.this.book.getBookItem() != null) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("page_type", "reading");
                    params.put("page_name", BookBrowserFragment.this.book.getBookItem().mName);
                    params.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                    params.put("cli_res_type", "set");
                    params.put("block_type", "window");
                    params.put("block_name", "禁用提示弹窗");
                    params.put("block_id", "");
                    params.put("block_pos", "");
                    PluginRely.clickEvent(params, true, null);
                }
            }

        });
        alertController.showDialog(getActivity(), message, title, getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        if (book != null && book.getBookItem() != null) {
            ArrayMap<String, String> bdata = new ArrayMap<>();
            bdata.put("page_type", "reading");
            bdata.put("page_name", book.getBookItem().mName);
            bdata.put("page_key", String.valueOf(book.getBookItem().mBookID));
            bdata.put("cli_res_type", "expose");
            bdata.put("block_type", "window");
            bdata.put("block_name", "禁用提示弹窗");
            bdata.put("block_id", "");
            bdata.put("block_pos", "");
            PluginRely.showEvent(bdata, true, null);
        }
    }

    /**
     * Asks the server to flip the update-notify setting. It sends set=0 while the flag is
     * currently on and set=1 while it is off. The flag is not changed here. On success,
     * isUpdateNotifyOn takes whatever the response body's "state" reports, and that value is saved and
     * reported. Nothing is sent while bookId is empty.
     */
    public void changeUpdateNotify() {
        if (!StringUtil.isEmpty(bookId)) {
            String ischange = isUpdateNotifyOn ? "0" : "1";
            String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + ischange;
            PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int eventId, Object target, Object... obj) {
                    String response = String.valueOf(target);
                    switch (eventId) {
                        case 5:
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int code = jsonObject.optInt("code");
                                    // Only code 0 counts as success. Any other code, and any
                                    // unparsable JSON, shows the failure toast, and the local
                                    // state stays as it was.
                                    if (code == 0) {
                                        jsonObject = jsonObject.optJSONObject("body");
                                        if (jsonObject != null) {
                                            isUpdateNotifyOn = jsonObject.optBoolean("state");
                                            SerialNotifyUtil.saveState(bookId, isUpdateNotifyOn);
                                            if (book != null && book.getBookItem() != null) {
                                                reportUpdateNotifyEvent(bookId, book.getBookItem().mName, isUpdateNotifyOn);
                                            }
                                        }
                                        // Toasts are posted to the application handler rather than
                                        // shown directly from the HTTP callback, whose thread is
                                        // not fixed here.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(isUpdateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                            }
                                        });
                                    } else {
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(R.string.toast_update_notify_failed);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            }
                            break;

                        // Event 0 is the request failure. It is reported as a network problem, and
                        // the flag is unchanged.
                        case 0:// 失败
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    APP.showToast(R.string.open_book_drm_no_net);
                                }
                            });

                            break;
                    }
                }
            };
            PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
        }
    }

    public static void reportUpdateNotifyEvent(String bookID, String bookName, boolean on) {

        EventMapData mapData = new EventMapData();

        mapData.page_type = "reading";
        mapData.page_name = bookName;
        mapData.page_key = bookID;
        mapData.cli_res_type = "update_notice";

        ArrayMap<String, String> ext = new ArrayMap<String, String>();
        ext.put("type", on ? "open" : "close");
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }

    /**
     * Refreshes isUpdateNotifyOn from the server. With no network (net type -1) it uses the locally
     * stored list instead. A failed or non-zero response is ignored silently and the previous
     * value is kept.
     */
    public void fetchUpdateNotify() {
        if (Device.getNetType() == -1) {
            loadUpdateNotifyState();
            return;
        }

        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + BookBrowserFragment.this.bookId;
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventId, Object target, Object... obj) {
                String response = String.valueOf(target);
                switch (eventId) {
                    case 5:
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.optInt("code");
                                if (code == 0) {
                                    jsonObject = jsonObject.optJSONObject("body");
                                    if (jsonObject != null) {
                                        isUpdateNotifyOn = jsonObject.optBoolean("state");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    /**
     * Offline fallback for the update-notify flag, read from the locally stored comma-separated
     * list. An empty or missing list means off. A missing user name or book id returns early and
     * leaves the current value of isUpdateNotifyOn untouched.
     */
    private void loadUpdateNotifyState() {
        String ids = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(ids)) {
            isUpdateNotifyOn = false;
            return;
        }

        String[] temps = ids.split(",");
        if (temps.length == 0) {
            isUpdateNotifyOn = false;
            return;
        }

        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(bookId)) {
            return;
        }

        // 本地记录的是 书籍ID+用户名 的哈希值
        int bookIdHash = (bookId + userName).hashCode();
        for (String id : temps) {
            if (id.equals(String.valueOf(bookIdHash))) {
                isUpdateNotifyOn = true;
                return;
            }
        }
        isUpdateNotifyOn = false;
    }

    /**
     * Shows the read-type chooser once. The dialog is built lazily and reused while it exists. A
     * call made while it is already showing does nothing, so no second dialog or duplicate
     * exposure event is created.
     */
    private void showReadTypeDialog() {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            if (mLoadingDialog == null) {
                mLoadingDialog = ZYDialog.newDialog(getActivity())
                        .setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.OnReadTypeSelectListener() {
                            @Override
                            public void onSelect(int this_type) {
                                switch (this_type) {
                                    case 1:
                                        startTts();
                                        try {
                                            ArrayMap<String, String> bdata = new ArrayMap<>();
                                            bdata.put("page_type", "reading");
                                            bdata.put("page_name", book.getBookItem().mName);
                                            bdata.put("page_key", bookId);
                                            bdata.put("cli_res_type", "tts");
                                            bdata.put("cli_res_name", "语音朗读");
                                            bdata.put("block_type", "window");
                                            bdata.put("block_name", "阅读方式弹窗");
                                            BEvent.clickEvent(bdata, true, null);
                                        } catch (Throwable e) {
                                        }
                                        break;
                                    case 2:
                                        // Chapter indexes from the layout core are 0-based, and
                                        // the player takes a 1-based chapter, hence the +1. TTS is
                                        // stopped only when the player reports that it showed.
                                        boolean show = RelationPlayer.getInstance().play(relation, 1, layoutCore.getPageMaxChapterIndex() + 1);
                                        if (show) {
                                            ttsController.stop(BID.TTSStopBy.notRecord, true);
                                        }
                                        try {
                                            ArrayMap<String, String> bdata = new ArrayMap<>();
                                            bdata.put("page_type", "reading");
                                            bdata.put("page_name", book.getBookItem().mName);
                                            bdata.put("page_key", bookId);
                                            bdata.put("cli_res_type", "treader");
                                            bdata.put("cli_res_name", "真人朗读");
                                            bdata.put("block_type", "window");
                                            bdata.put("block_name", "阅读方式弹窗");
                                            BEvent.clickEvent(bdata, true, null);
                                        } catch (Throwable e) {
                                        }
                                        break;

                                }
                                // Each selection increments a per-book counter keyed by
                                // "bookRelation" plus the book id, starting from 0. The dialog is
                                // then dropped, so the next call builds a fresh one.
                                int count = KeyValueDb.getInstance().getInt("bookRelation" + bookId, 0);
                                KeyValueDb.getInstance().putInt("bookRelation" + bookId, count + 1);
                                mLoadingDialog.dismiss();
                                mLoadingDialog = null;
                            }
                        }))
                        .setGravity(Gravity.CENTER)
                        .create();
            }
            mLoadingDialog.show();

            // The exposure event is wrapped so that a missing book item cannot break showing the
            // dialog.
            try {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", book.getBookItem().mName);
                map.put("page_key", bookId);
                map.put("cli_res_type", "expose");
                map.put("block_type", "window");
                map.put("block_name", "阅读方式弹窗");
                BEvent.showEvent(map, true, null);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Saves an idea anchored to the visible page: its position range, percent within the chapter,
     * and a 1-based chapter id. The unique key prefixes the percent to a random UUID, so two ideas
     * at the same percent never collide. The book, layout core and idea manager must already be
     * set.
     */
    private void saveIdea(String idea, String summary, boolean isSelf) {
        PercentIdeaBean ideaBean = new PercentIdeaBean();
        ideaBean.bookId = book.getBookItem().mID;

        ideaBean.percent = layoutCore.getPageMaxPercentInChapter();
        ideaBean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        ideaBean.positionS = layoutCore.getPageMinPosition();
        ideaBean.positionE = layoutCore.getPageMaxPosition();
        ideaBean.style = System.currentTimeMillis();
        // A chapter without a name falls back to a formatted label using the 1-based current
        // chapter index.
        ideaBean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                String.format(APP.getString(R.string.idea_from_chapter), layoutCore.getChapIndexCur() + 1) :
                layoutCore.getChapterNameCur();
        ideaBean.remark = idea;
        ideaBean.noteType = isSelf ? 1 : 2;
        ideaBean.unique = ideaBean.percent + "_" + UUID.randomUUID().toString();
        ideaBean.summary = summary;

        // The upload is started first, and then the idea is stored locally and added to the
        // manager. The info bar is refreshed after that so it reflects the new idea.
        ideaManager.uploadIdea(ideaBean, false, null);
        PercentIdeaDao.getInstance().insert(ideaBean);
        ideaManager.addIdea(ideaBean);
        layoutCore.onRefreshInfobar();
        showCircleGuide(isSelf);
    }

    /**
     * Sends the unique keys of the given marks for sync under the book's unique id. Book types 3
     * and 4 are skipped. A null list syncs an empty key list. A blank book id sends nothing.
     */
    private void updateBookUniques(ArrayList<BookMark> marks) {
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4) return;
        String bid = HighLightKeyUtil.getBookUnique(book.getBookItem());
        if (!StringUtil.isBlank(bid)) {
            ArrayList<String> data = new ArrayList<>();
            int size = marks == null ? 0 : marks.size();
            for (int i = 0; i < size; i++) {
                BookMark mark = marks.get(i);
                String key = HighLightKeyUtil.getMarkUnique(bid, mark.mPositon);
                data.add(key);
            }
            NoteSyncManager.getInstance().sync(1, bid, data);
        }
    }

    private void toggleNightMode() {
        runWithPageFade(new Runnable() {
            @Override
            public void run() {

                // 修正夜间模式状态
                isNightMode = !isNightMode;
                if (highLighter != null) {
                    highLighter.setNightMode(isNightMode);
                }

                configChanger.enableNightMode(isNightMode, book.getRenderMode());
                // 刷新阅读面板夜间模式按钮状态
                if (readMenuBar != null) readMenuBar.refreshWhenNightChanged();
                // 调整屏幕亮度
                activity.setBrightnessToConfig();
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", isNightMode ? "1" : "0");
                BEvent.event("bkmu0701", map);

                Map<String, String> data = new ArrayMap<>();
                data.put("bar", "mutil");
                data.put("page_type", "reading");
                data.put("cli_res_type", "switch_day_and_night");
                // The mode recorded here is read back from the config after enableNightMode, not
                // from the toggled flag.
                data.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                data.put("book_type", bookType);
                BEvent.clickEvent(data, true, null);

                // The chapter is reloaded last, so it renders with the new night config already
                // applied.
                reloadChapterHtml(-2);

            }
        });
    }

    /**
     * Wires the page-turn and feature buttons of the font window's read-type panel. Needs
     * layoutCore, book and configChanger to be ready.
     */
    private void initReadTypeMenu(final WindowReadFont windowReadFont) {
        WindowReadType win = windowReadFont.getWindowReadType();
        win.isImmersive = isImmersive();
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Hides the navigation bar again whenever the panel closes, so the immersive state
                // survives the menu.
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        win.setOnReadTypeClickListener(new View.OnClickListener() { // 设置书籍翻页方式监听

            @Override
            public void onClick(View view) {
                // A page-turn button's tag is its effect mode as an Integer, and 3 means scroll
                // mode. A missing or non-Integer tag throws here.
                int tag = (Integer) view.getTag();

                boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                boolean isScreenH = false;
                Configuration mConfiguration = getResources().getConfiguration();
                if (mConfiguration != null) {
                    //横屏
                    isScreenH = (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE);
                }

                // In landscape with two-page display on, only mode 1 is accepted. Every other mode
                // is refused with a toast before anything is reported or changed.
                if (tag != 1 && isScreenH && isTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                }

                // Scroll mode has extra preconditions, checked in this order: vertical layout, a
                // fee page currently shown, a book that doesn't support scrolling, then screen
                // direction. Any failure returns before the selection or config changes. The click
                // is reported even when the switch is refused.
                if (tag == 3) {
                    BehaviorReporter.reportScrollModeClick(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isAvailable(true), view.isSelected());
                    if (book.isVerticalLayout()) {

                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                        return;
                    } else if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                        return;
                    } else if (book.isScrollNotSupported()) {
                        APP.showToast(APP.getString(R.string.book_not_scroll_page));
                        return;
                    } else if (!isScreenDirectionAllowed()) {
                        windowReadFont.closeWithoutAnimation();
                        return;
                    }

                }

                // From here on the switch is committed: the selection is updated, the event is
                // sent, then the config and the engine are updated.
                win.setPageItemSelector(view);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", String.valueOf(tag));
                BEvent.event("mu050804", map);

                configChanger.turnBookEffectTo(tag);

                // The read mode follows the effect: only tag 3 selects Scroll; every other tag
                // selects Read.
                if (tag == 3) {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                } else {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }

                // The engine's effect mode is set before the turn effect is reloaded, so the
                // reload picks up the new mode. The refresh then redraws the page.
                layoutCore.setConfigEffectMode(tag);//阅读效果
                layoutCore.reloadTurnEffect();//加载翻页效果
                scheduleRefresh();
            }
        });
        win.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The feature buttons use String tags, unlike the Integer tags of the page-turn
                // buttons. A tag that matches no branch does nothing.
                String tag = (String) view.getTag();
                if ("TTS".equals(tag)) {
                    startTts();
                } else if ("AUTO".equals(tag)) {
                    BehaviorReporter.reportAutoScrollClick(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isAvailable(true));
                    // A fee page refuses auto scroll before the window closes; the other refusals
                    // below come after closing it.
                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }
                    windowReadFont.closeWithoutAnimation();
                    if (layoutCore.isTwoPage()) {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                    } else if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                    } else if (isScreenDirectionAllowed()) {
                        // The feature task and the counter are updated only when auto scroll is
                        // actually attempted.
                        TaskMgr.getInstance().addFeatureTask(11);
                        updateAutoScrollCount();
                        layoutCore.onTryStartAutoScroll();
                    }
                } else if ("SCREEN".equals(tag)) {
                    windowReadFont.closeWithoutAnimation();
                    toggleScreenDirection();
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // The reported value is the state being switched to, read before the toggle:
                    // "1" means turning eye protection on.
                    map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // This reads the config again after the toggle. It assumes
                    // changeProtectEyesMIUILocal has already stored the new value; otherwise the
                    // icon shows the old state.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(view, "eye_protect/on");
                    } else {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(view, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) {
                    // The new value is computed up front and used for the icon, the report ("1"
                    // means on) and the config, so all three agree.
                    boolean mode = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (mode) { //mode 是将要切换成的效果
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(view, "full_screen_paging/on");
                    } else {
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(view, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", mode ? "1" : "0");
                    BEvent.event("mu050813", map);
                    configChanger.enableFullScreenNextPage(mode);
                } else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    showReaderSettings();
                }
            }
        });
        win.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String tag = (String) view.getTag();
                boolean result = false;
                if ("PROTECT_EYES".equals(tag)) {
                    // A long press on the eye-protection button dismisses the menu and opens its
                    // settings screen. Returning true consumes the press only for that tag.
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent eIntent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    getActivity().startActivity(eIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    result = true;
                }
                return result;
            }
        });
    }

    // 初始化转屏菜单显示状态
    private void initScreenAdjustMenu(WindowReadType win) {

        // Despite the name, isScreenH holds isScreenPortrait(). It picks the label that offers the
        // other orientation.
        boolean isScreenH = activity.isScreenPortrait();
        boolean isVip = PrivilegeManager.getInstance().isAvailable(true);
        win.setAdjustScreenStatus(isScreenH, isVip ? R.drawable.menu_screen_icon_h_vip : R.drawable.menu_screen_icon_h, isScreenH ? APP.getString(R.string.dialog_menu_read_screen_H) : APP.getString(R.string.dialog_menu_read_screen_V));
        win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode); //选中当前翻页模式
    }

    /**
     * TTS checks run in order: a fee page, then a book with TTS turned off, then the plugin
     * version. A null book skips the TTS-disabled check.
     */
    private void startTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
        } else if (book != null && !book.isTtsEnabled()) {
            APP.showToast(R.string.book_forbiden_tts);
        } else {  //need tts plugin

            String fileName = FileDownloadConfig.getDownloadFullPath("plugin_tts");
            FileDownload task = FileDownloadManager.getInstance().getTask(fileName);

            float currVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0f);
            PluginItem plugin = new PluginItem("plugin_tts");
            // An installed plugin with a version below 2.0 always takes the legacy path, whatever
            // the download state.
            if (plugin.isInstall(0, false) && plugin.getCurrVersion() < 2.0) {
                ttsController.handleLegacyPlugin();
            } else {

                double newestVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
                // The update path is taken only when a download task exists and the stored version
                // is older than the newest one. The newest version is saved before the update is
                // handled, so the same version is not offered again.
                if (task != null && currVersion < newestVersion) {
                    if (plugin.hasUpdate(newestVersion)) {

                        SPHelperTemp.getInstance().setFloat("tts_plug_version", (float) newestVersion);
                        ttsController.handlePluginUpdate();
                    } else {

                        ttsController.start();
                    }
                } else {

                    ttsController.start();
                }
            }
        }
    }

    /**
     * Binds the progress bar. A page-count mode (isPageMode) moves by page number; otherwise
     * positions run from 0 to 10000 and are divided down to a fraction. For example, 2500 becomes
     * 0.25.
     */
    private void initReadMenuBar(final ReadMenu_Bar win) {
        boolean isPageMode = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        win.initWindowReadProgress(layoutCore, isPageMode, 0, layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured once, when the menu is built. Every jump records this same
        // position, so an undo returns to where the menu was opened.
        final String showTimePosition = layoutCore.getPosition();
        win.setListenerChangeSeek(new OnSeekChangeListener() {
            @Override
            public void onSeekChanged(View view, float curpos) {
                book.recordPosition(showTimePosition);
                // isPageMode is a local variable read inside anonymous classes, so it must stay
                // effectively final.
                if (isPageMode) {

                    book.jumpToPage((int) curpos);
                } else {
                    book.jumpToPercent(curpos / 10000);
                }
                BEvent.event("bkmu1002");
            }
        });
        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() { // 进度条按钮单击事件

            @Override
            public void onClick(int cur, int direction, boolean isLast, boolean isFirst) {
                book.recordPosition(showTimePosition);
                // For books of type 10, the last button moves to the next chapter instead of the
                // next page. Otherwise the two branches behave the same.
                if (book.getBookItem().mType != 10) {

                    if (isFirst) {
                        book.prevPage(0, 0);
                    } else if (isLast) {
                        book.nextPage(0, 0);
                    } else {
                        if (isPageMode) {

                            book.jumpToPage(cur + direction);
                        } else {
                            // A direction of 0 moves nothing in percent mode.
                            if (direction > 0) {
                                book.nextPage(0, 0);
                            } else if (direction < 0) {
                                book.prevPage(0, 0);
                            }
                        }
                    }
                } else {

                    if (isLast) {
                        book.nextChapter();
                    } else if (isFirst) {
                        book.prevPage(0, 0);
                    } else {
                        if (isPageMode) {

                            book.jumpToPage(cur + direction);
                        } else {
                            if (direction > 0) {
                                book.nextPage(0, 0);
                            } else if (direction < 0) {
                                book.prevPage(0, 0);
                            }

                        }
                    }
                }
            }
        });
        win.setPreNextClickListener(new View.OnClickListener() { // 进度条左右两个按钮的监听

            @Override
            public void onClick(View v) {
                String tagCommond = (String) v.getTag();
                // The tag is compared without regard to case. A view with no tag throws a
                // NullPointerException here.
                if (tagCommond.equalsIgnoreCase("Reset")) {
                    String lastPosition = book.getLastPosition();
                    // Reset does nothing when no position has been recorded yet.
                    if (lastPosition != null) {

                        book.jumpToPosition(lastPosition);
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Pre")) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    // The position is recorded before the chapter check, so it is saved even when
                    // the boundary toast is shown instead of moving.
                    book.recordPosition(showTimePosition);
                    // 上一章
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {

                        book.prevChapter();
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Next")) {

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(1));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.recordPosition(showTimePosition);
                    FeeTracker.getInstance().setSource("CLI_bkmu1001", "ReadMenu");
                    // 下一章
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {

                        book.nextChapter();
                    }
                    updateIdeaEntrance(win);
                }
            }
        });

        // A divide-page callback exists only in page mode; in percent mode it stays null. The
        // value 99 marks the divide as finished.
        if (isPageMode) {
            mDividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int progress) {
                    win.onChangeDivideStatus(progress);
                }
            };
        } else {
            mDividePageCallback = null;
        }

        mNavigationCallback = new JNINavigationCallback() {

            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };
    }

    /**
     * The idea entrance becomes INVISIBLE rather than GONE, so the bar keeps its layout.
     */
    private void updateIdeaEntrance(ReadMenu_Bar win) {
        // 控制笔记入口显示状态
        boolean isSupport = layoutCore.isCurtPageSupportWriteIdea();
        win.setIdeaEntranceVisibility(isSupport ? View.VISIBLE : View.INVISIBLE);

        if (isSupport && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            // The guide is posted so it runs after layout. Support is checked again because the
            // page can change before the post runs.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutCore.isCurtPageSupportWriteIdea() && GuideManager.needShowGuide("guide_idea_menu_bottom", 1001)) {
                        if (guideHelper == null) {
                            guideHelper = new GuideHelper();
                        }
                        guideHelper.show(getActivity(), frameLayout, "guide_idea_menu_bottom");
                    }
                }
            });
        }
    }

    private void showFontWindow() {
        // Without at least one layout, theme and style the window's summary lists would be empty,
        // so the font window is not shown at all.
        if (ConfigMgr.getInstance().getLayouts().size() == 0 || ConfigMgr.getInstance().getThemes().size() == 0 || ConfigMgr.getInstance().getStyles().size() == 0)
            return;
        // 0 means the book leaves layout direction free, 1 a fixed horizontal layout and 2 a fixed
        // vertical one, as passed to WindowReadFont.
        int currentLang = 0;
        if (book.hasVerticalLayout()) {
            currentLang = book.isVerticalLayout() ? 2 : 1;
        }
        final WindowReadFont winFont = new WindowReadFont(getActivity(), book, layoutCore.getLanguageMode(), currentLang);
        currentWindow = winFont;

        String curFontName = configChanger.getRenderConfig().getFontFamily();
        if (null != curFontName && curFontName.equals("")) {

        }
        winFont.isImmersive = isImmersive();
        winFont.setListener(configChanger.getRenderConfig().getFontSize(), new ListenerFont() {

            @Override
            public void tryLoadFont() {
                // Closes the font window first and opens the font plugin 300 ms later, so the
                // window's close finishes before the new screen starts.
                mControl.dissmiss(900000001);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BEvent.event("more_fonts", 2);
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }

            @Override
            public void onChangeFontSize(int size) {
                configChanger.sizeTo(size);
                ArrayMap<String, String> arg = new ArrayMap<String, String>();
                arg.put("val", String.valueOf(size));
                BEvent.event("bkmu0501", arg);
            }

            @Override
            public void onChangeFont(String name) {
                configChanger.fontFamilyTo(name, 0);
                BEvent.event("bkmu0502", name);
            }

            @Override
            public boolean changeLanguage(boolean isCurrentTranditionalChinese) {
                boolean ret = false;
                // A null book falls through to the else branch, where book.getBookItem() would be
                // dereferenced.
                if (book != null && !book.canChangeLanguage()) {
                    APP.showToast(R.string.book_forbiden_fjc);
                } else {
                    ret = true;
                    ArrayMap<String, String> ev = new ArrayMap<String, String>();
                    // tg is 0 when the current text is traditional Chinese and 1 otherwise.
                    ev.put("bid", String.valueOf(book.getBookItem().mBookID));
                    ev.put("tg", String.valueOf(isCurrentTranditionalChinese ? 0 : 1));
                    BEvent.event("bkmu060302", ev);

                    configChanger.changeLauguage(isCurrentTranditionalChinese);
                    // Search results depend on the converted text, so they are reset after the
                    // language changes.
                    if ((searcher != null))
                        searcher.reset();
                }
                return ret;
            }

            @Override
            public void gotoSettings() {
                mControl.dissmiss(winFont.getId());
                showReaderSettings();
            }

            @Override
            public boolean changeHVLayout(boolean vertical) {
                boolean success = true;
                // Books with a nonzero fixed layout type cannot switch between horizontal and
                // vertical; false tells the window the switch was refused.
                if (book != null && 0 != book.getFixedLayoutType()) {
                    APP.showToast(R.string.book_forbiden_layout_type_change);
                    success = false;
                } else {
                    ArrayMap<String, String> ev = new ArrayMap<String, String>();
                    ev.put("tg", String.valueOf(!vertical ? 1 : 0));
                    BEvent.event("verTyp", ev);
                    configChanger.changeHVLayout(vertical);
                    // The highlighter must follow the new direction so selections are drawn along
                    // the right axis.
                    isVerticalLayout = vertical;
                    if (null != highLighter) {
                        highLighter.setIsVertical(isVerticalLayout);
                    }
                    // Effect mode 3 depends on the layout direction, so the turn effect is
                    // reapplied and reloaded after the switch.
                    if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {

                        layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                        layoutCore.reloadTurnEffect();
                        scheduleRefresh();
                    }

                    // Search positions are tied to the old layout and are dropped.
                    if ((searcher != null))
                        searcher.reset();
                }
                return success;
            }
        });

        winFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme, ConfigMgr.getInstance().getReadConfig().mUseLayout, ConfigMgr.getInstance().getReadConfig().mUseStyle);
        winFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
        winFont.setListenerStyleItem(new ListenerStyleItem() {
            @Override
            public void onStyleItemClick(final ReadStyleSummary data, int state) {
                if (null == data)
                    return;
                // State 1 is a theme (background) item, state 2 a style item; the "theme_user"
                // entry opens the custom editor instead of applying a preset.
                switch (state) {
                    case 1:
                        // The theme change runs under a fade so the page does not visibly jump
                        // while the chapter is rerendered.
                        runWithPageFade(new Runnable() {
                            @Override
                            public void run() {
                                if (data.name.equalsIgnoreCase("theme_user")) {
                                    showThemeWindow();
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                    data.page_key = getBookIdString();
                                    data.cli_res_type = "background";
                                    Util.clickEvent(data);
                                } else {
                                    configChanger.themeTo(data.name);
                                    // Themes whose names start with "theme_bg_yejian" are night
                                    // themes; choosing any other theme records it as the day style
                                    // and leaves night mode.
                                    if (data.name.startsWith("theme_bg_yejian")) {
                                        ConfigMgr.getInstance().getReadConfig().changeReadNight(data.name);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                    } else {
                                        ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                    }
                                    ArrayMap<String, String> ev = new ArrayMap<String, String>();
                                    ev.put("val", data.name);
                                    BEvent.event("bkmu0601", ev);
                                }
                                // The chapter is reloaded after either branch so the new theme is
                                // rendered.
                                reloadChapterHtml(-2);
                            }
                        });

                        break;
                    case 2:
                        if (data.name.equalsIgnoreCase("theme_user")) {
                            showDistanceWindow(data);
                            EventMapData data2 = new EventMapData();
                            data2.page_type = "reading";
                            data2.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                            data2.page_key = getBookIdString();
                            data2.cli_res_type = "distance";
                            Util.clickEvent(data2);
                        } else {
                            configChanger.styleTo(data.name);
                            // Each style has a matching layout, which is applied right after the
                            // style so both change together before the refresh.
                            ReadStyleSummary style = winFont.getStyle2Layout(data.name);
                            configChanger.layoutTo(style.name, 0, isLandscape, isBookLoaded());
                            scheduleRefresh();
                            ArrayMap<String, String> ev = new ArrayMap<String, String>();
                            ev.put("val", data.name);
                            BEvent.event("bkmu0604", ev);
                        }
                        break;
                }
            }
        });
        initReadTypeMenu(winFont);
        winFont.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                // The brightness click event is sent at most once per opening of the window, when
                // it closes, instead of on every slider move.
                if (isBrightnessChanged) {
                    isBrightnessChanged = false;
                    Map<String, String> bi;
                    bi = new ArrayMap<String, String>();
                    bi.put("bar", "mutil");
                    bi.put("page_type", "reading");
                    bi.put("cli_res_type", "change_brightness");
                    bi.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    bi.put("book_type", bookType);
                    BEvent.clickEvent(bi, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                if (guideHelper != null && guideHelper.getGuideId() == 19) {
                    guideHelper.dismiss();
                }
                // Clearing the reference marks that no font window is open.
                currentWindow = null;
            }
        });
        // The window is shown under the fixed id 900000001, the same id tryLoadFont dismisses.
        mControl.show(900000001, winFont);
        initScreenAdjustMenu(winFont.getWindowReadType());
        showGuide("guideOld19");
    }

    private void runWithPageFade(final Runnable runnable) {
        // Both bitmaps are needed for the mask; when either is missing the action runs at once
        // without a fade.
        Bitmap bgBmp = layoutCore.getBgBitmap();
        Bitmap fontBmp = layoutCore.getFontBitmap();

        if (bgBmp != null && fontBmp != null) {
            final ImageView maskView = new ImageView(getActivity());
            final ImageView maskContentView = new ImageView(getActivity());

            maskView.setScaleType(ImageView.ScaleType.FIT_XY);
            maskContentView.setScaleType(ImageView.ScaleType.FIT_XY);

            maskView.setImageBitmap(bgBmp);
            maskContentView.setImageBitmap(fontBmp);

            // The masks go directly above bookView, background first and text on top, so they hide
            // the page while it changes underneath.
            int index = frameLayout.indexOfChild(bookView);

            frameLayout.addView(maskView, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(maskContentView, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fontBmp.getHeight()));

            // After 100 ms the action runs behind the masks, then both fade from opaque to clear
            // over 250 ms and are removed.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (runnable != null) {
                        runnable.run();
                    }
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            maskView.setAlpha(1 - (Float) animation.getAnimatedValue());
                            maskContentView.setAlpha(1 - (Float) animation.getAnimatedValue());
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removal is posted rather than done inside the animator callback, so
                            // the views leave the hierarchy after the current frame's callbacks.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookSHUtil.removeFromParent(maskView);
                                    BookSHUtil.removeFromParent(maskContentView);
                                }
                            });

                        }
                    });
                    animator.setDuration(250);
                    animator.start();
                }
            }, 100);


        } else if (runnable != null) {
            runnable.run();
        }
    }

    private void initBrightnessWindow(final WindowReadBright win) {
        win.isImmersive = isImmersive();
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        final boolean isAuto;
        final int curVal;
        // Day and night keep separate brightness and auto settings; the stored 0 to 1 value is
        // shown as a percent, e.g. 0.45 becomes 45.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            curVal = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            curVal = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        // Slider range is 10 to 100 in steps of 1, starting at the current value.
        win.init(100, 10, curVal, 1, isAuto);

        // The general night flag is resynced from the current theme each time the window opens,
        // and the day theme is recorded when not in night mode.
        boolean isNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean isSys) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(isSys);
                } else {
                    configChanger.enableAutoBrightness(isSys);
                }

                if (isSys) {
                    activity.setBrightnessToSystem();
                    ArrayMap<String, String> ev = new ArrayMap<String, String>();
                    ev.put("tg", "1");
                    BEvent.event("bkmu0703", ev);
                } else {
                    activity.setBrightnessToConfig();
                    ArrayMap<String, String> ev = new ArrayMap<String, String>();
                    ev.put("tg", "0");
                    BEvent.event("bkmu0703", ev);
                }
            }

            @Override
            public void onSwitchNight(boolean isNight) {
                configChanger.enableNightMode(isNight, book.getNightOption());
                ArrayMap<String, String> ev = new ArrayMap<String, String>();
                ev.put("tg", isNight ? "1" : "0");
                BEvent.event("bkmu0701", ev);
            }

            // Moving the slider sets the brightness for the current mode and turns off auto
            // brightness there, updating the switch to match; val is a percent, so 60 stores 0.6.
            @Override
            public void onChangeBright(float val) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(val / 100);
                    configChanger.enableNeightAutoBrightness(false);

                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(val / 100);
                    configChanger.enableAutoBrightness(false);

                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                win.setEnableSysBright(false);
                isBrightnessChanged = true;
                ArrayMap<String, String> ev = new ArrayMap<String, String>();
                ev.put("val", String.valueOf(val));
                BEvent.event("bkmu0702", ev);
                activity.setBrightnessToConfig();
            }
        });
        win.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayMap<String, String> ev = new ArrayMap<String, String>();
                // tg records the state being switched to: 1 when turning eye protection on.
                ev.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                ev.put("pos", "2");
                BEvent.event("mu05080101", ev);
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The icon and colour are chosen from the config value read after the change.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });
        win.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press closes this window and opens the eye protection settings screen;
                // returning false lets a normal click handling follow.
                mControl.dissmiss(win.getId());
                Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                return false;
            }
        });
    }

    private void showAutoScrollWindow() {
        // Scrolling is suspended while the window is open and resumed in onClosed only when the
        // closing id matches this window.
        layoutCore.onSuspendAutoScroll();
        final WindowAutoScroll win = new WindowAutoScroll(getActivity().getApplicationContext());
        autoScrollWindow = win;
        // The slider runs 1..100 with higher meaning faster, while the stored speed is the
        // inverse; 101 - stored maps e.g. stored 30 to slider 71, and the same formula in
        // changeSpeed maps it back.
        win.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);

        win.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeSpeed(int nowSpeed, int changeType) {
                // Converts the slider value back to the stored speed, so slider 71 is saved as 30;
                // both the config and the layout core get the same value.
                int speed = 101 - nowSpeed;
                configChanger.autoScrollSpeedTo(speed);
                layoutCore.setConfigScrollSpeed(speed);
                // Only change types 1 and -1 are reported, as "add" and "reduce"; other types
                // still change the speed but send no report.
                if ((changeType == 1 || changeType == -1) && book != null && book.getBookItem() != null) {
                    BehaviorReporter.reportWindowClick("reading",
                            book.getBookItem().mName, "" + book.getBookItem().mBookID, changeType == 1 ? "add" : "reduce",
                            changeType == 1 ? "加速" : "减速", "window", "自动翻页弹窗", null);
                }
            }

            @Override
            public void changeScrollStatus(boolean pause) {
                // Stopping ends auto scroll outright, so the resume done in onClosed after close()
                // has nothing left to resume.
                layoutCore.onStopAutoScroll();
                win.close();
                // Event reporting must never interrupt stopping the scroll, so any failure here is
                // dropped.
                try {
                    BEvent.event("bkmu0802");

                    ArrayMap<String, String> params = new ArrayMap<>();

                    params.put("tg", String.valueOf(0));
                    params.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                    BEvent.event("bkmu08", params);
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                if (win.getId() == id) {
                    layoutCore.onResumeAutoScroll();
                }
                // Cleared on every close so a stale window is not kept after it is dismissed.
                autoScrollWindow = null;

            }
        });

        final SharedPreferences ini = APP.getAppContext().getSharedPreferences("ReadSetting",
                APP.getPreferenceMode());
        win.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View args0) {
                // The mode is read from the preferences on each click and flipped between 0 and 1,
                // so two clicks return to the starting mode.
                int mode = ini.getInt("AutoScrollMode", 0);
                mode = mode == 0 ? 1 : 0;

                ArrayMap<String, String> value = new ArrayMap<>();
                // The reported value is "1" for mode 1 and "2" for mode 0.
                value.put("set", mode == 0 ? "2" : "1");
                BEvent.event("autoflipMode", value);

                configChanger.autoScrollEffectTo(mode);
                layoutCore.setConfigScrollMode(mode);
                // The effect is reloaded after setting the mode so the new scroll style applies at
                // once.
                layoutCore.reloadScrollEffect();
                win.setAotoScrollText(mode);
                mControl.dissmiss(win.getId());
            }
        });

        // Shown under the same id as the progress and brightness windows, so only one of these
        // menus is up at a time.
        mControl.show(900000001, win);
        // Label is set after show, reading the stored mode so it matches what a later click will
        // flip.
        win.setAotoScrollText(ini.getInt("AutoScrollMode", 0));
    }

    /**
     * TTS弹窗
     * @param entrence 触发入口
     */
    private void showTtsWindow(int entrence) {
        ArrayMap<String, String> hashmap = new ArrayMap<>();
        hashmap.put("tg", String.valueOf(entrence));
        BEvent.event("bkmu1302", hashmap);
        // Playback is paused while the window is open and resumed in onClosed; the pause flag is
        // raised only after pausing, so it marks the window's own pause.
        if (ttsController.isStatus(TTSStatus.Play)) {
            ttsController.setPauseFlag(false);
            ttsController.pause();
            ttsController.setPauseFlag(true);
        }

        int mode;
        ConfigMgr configMgr = ConfigMgr.getInstance();
        Config_Read configRead = configMgr.getReadConfig();
        // Any mode other than 0 is treated as mode 1.
        if (configRead.mTTSMode == 0) {
            mode = 0;
        } else {
            mode = 1;
        }
        final WindowReadTTS tts = new WindowReadTTS(
                getActivity().getApplicationContext());
        topWindow = tts;
        if (hasRelation) {
            tts.showRelationTing();
        }

        tts.setListener(new ListenerTTSWindow() {
            @Override
            public void onJumpToListen() {
                // The listen page opens at the chapter after the current maximum page chapter
                // index; speech stops only if the relation opened.
                if (RelationPlayer.getInstance().play(relation, 1,
                        layoutCore.getPageMaxChapterIndex() + 1)) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                }
                mControl.dissmiss(900000004);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("bid", "" + bookId);
                BEvent.event("read_to_ting", map);
            }

            @Override
            public void onExit() {
                ttsController.stop(BID.TTSStopBy.menu, true);
                // Closing is posted to the handler so it runs after the stop and after this
                // callback returns.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        tts.close();
                    }
                });
            }

            @Override
            public void onChangeVoice(int mode, String key, String voiceName) {
                if (mode == 0) {
                    configChanger.ttsVoiceLocalTo(key);
                    ConfigMgr.getInstance().getReadConfig()
                            .changeTTSVoiceNameLocalTo(voiceName);
                } else if (mode == 1) {
                    configChanger.ttsVoiceOnlineTo(key);
                    ConfigMgr.getInstance().getReadConfig()
                            .changeTTSVoiceNameOnlineTo(voiceName);
                }
                ttsController.setVoice(key);

                ArrayMap<String, String> hashmapMode = new ArrayMap<>();
                hashmapMode.put("val", voiceName);
                BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", hashmapMode);
            }

            @Override
            public void onChangeSpeed(int speed) {
                configChanger.ttsSpeedTo(speed);
                ttsController.setSpeed(speed);
            }

            @Override
            public boolean onChangeMode(int mode, String voiceName) {
                // Mode 1 needs a network; with no network the change is refused and the old mode
                // is kept.
                if (mode == 1 && Device.getNetType() == -1) {
                    APP.showToast(R.string.tts_tip_auto_switch_local);
                    return false;
                }
                configChanger.ttsModeTo(mode);
                ttsController.setMode(mode);
                return true;
            }

            @Override
            public void onShowTimeout() {

                final WindowReadTTSTimeOut win = new WindowReadTTSTimeOut(
                        getActivity());
                win.init(ttsController.getTimeout());
                win.setListener(new ListenerTTSTimeout() {

                    @Override
                    public void onChangeTTSTimeout(int value) {
                        ttsController.setTimeout(value);
                        // The resume flag is raised only around this resume, so a new timeout
                        // restarts paused speech.
                        ttsController.setResumeFlag(true);
                        ttsController.resume();
                        ttsController.setResumeFlag(false);
                        tts.setTTSTimeout(value);
                    }
                });
                mControl.show(900000002,
                        win);
            }
        });
        tts.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {

                // Resumes only when this TTS window is the one closing.
                if (tts.getId() == id) {
                    ttsController.resume();
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                topWindow = null;
            }
        });

        tts.init(configRead.mTTSSpeed,
                ttsController.getTimeout(),
                ttsController.getLocalVoiceList(),
                ttsController.getOnlineVoiceList(),
                ttsController.getLocalVoiceNames(),
                ttsController.getOnlineVoiceNames(),
                ttsController.getRemainTime());

        mControl.show(900000004,
                tts);
        tts.setTTSCheckText(mode, configRead.mTTSVoiceL, configRead.mTTSVoiceO);
        // Exposure reporting is best effort; a missing book item must not break showing the
        // window.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "tts弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable e) {
            // ignore
        }
    }

    private void showReadProgressWindow() {
        boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        final WindowReadProgress win = new WindowReadProgress(getActivity().getApplicationContext());
        win.init(layoutCore, showPositionByPage, 0,
                layoutCore.isTwoPage() ? 2 : 1);
        // Position is captured when the window opens, so every seek and step saves the place the
        // reader came from, which "Reset" later jumps back to.
        final String showTimePosition = layoutCore.getPosition();
        win.setListenerChangeSeek(new ListenerChangeSeek() {

            @Override
            public void onSeek(View v, float value) {
                book.recordPosition(showTimePosition);
                if (showPositionByPage) {
                    book.jumpToPage((int) value);
                } else {
                    // In percent mode the seek value is scaled by 10000, so 5000 becomes 0.5.
                    book.jumpToPercent(value / 10000);
                }
                BEvent.event("bkmu1002", (int) value);
            }
        });

        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int value, int step, boolean isChangeToMax,
                                boolean isChangeToMin) {
                book.recordPosition(showTimePosition);
                // Books of type 10 treat the max button as the next chapter, other books only turn
                // one page forward.
                if (book.getBookItem().mType == 10)
                {
                    if (isChangeToMax) {
                        book.nextChapter();

                    } else if (isChangeToMin) {
                        book.prevPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.jumpToPage(value + step);
                        } else {
                            // A step of zero turns nothing.
                            if (step > 0) {
                                book.nextPage(0, 0);
                            } else if (step < 0) {
                                book.prevPage(0, 0);
                            }
                        }
                    }
                } else {
                    if (isChangeToMin) {
                        book.prevPage(0, 0);
                    } else if (isChangeToMax) {
                        book.nextPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.jumpToPage(value + step);
                        } else {
                            if (step > 0) {
                                book.nextPage(0, 0);
                            } else if (step < 0) {
                                book.prevPage(0, 0);
                            }
                        }
                    }

                }
            }
        });

        win.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is expected to be a non-null String naming the command.
                String tagCommond = (String) v.getTag();
                if (tagCommond.equalsIgnoreCase("Reset")) {// 回到上次阅读位置
                    String lastPosition = book.getLastPosition();
                    // Nothing happens when no position was saved.
                    if (lastPosition != null)
                        book.jumpToPosition(lastPosition);
                } else if (tagCommond.equalsIgnoreCase("Pre")) {// 向上翻章节
                    BEvent.event("bkmu1001", String.valueOf(0));
                    book.recordPosition(showTimePosition);
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();
                    }

                } else if (tagCommond.equalsIgnoreCase("Next")) {// 向下翻章节
                    book.recordPosition(showTimePosition);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();
                    }
                }

            }
        });

        // Page division progress only matters when positions are shown by page; otherwise no
        // callback is kept.
        if (showPositionByPage) {
            mDividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    // 99 is sent as the finished state both when division ends and when navigation
                    // succeeds.
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int percent) {
                    win.onChangeDivideStatus(percent);
                }
            };
        } else {
            mDividePageCallback = null;
        }

        mNavigationCallback = new JNINavigationCallback() {

            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };

        mControl.show(900000001, win);
    }

    /**
     * 显示阅读页亮度弹窗
     */
    private void showBrightnessWindow() {
        final WindowReadBrightNew win = new WindowReadBrightNew(getActivity());
        brightnessWindow = win;
        boolean isImmersive = isImmersive();
        win.isImmersive = isImmersive;
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
                // Brightness is reported once per window session and only if the user changed it.
                if (isBrightnessChanged) {
                    isBrightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ?
                            "night_mode" : "day_mode");
                    eventMap.put("book_type", bookType);


                    BEvent.clickEvent(eventMap, true, null);
                }
                brightnessWindow = null;
            }
        });
        boolean sysBrightness;
        int brightness;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            sysBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            // Stored brightness is a 0..1 fraction; the window works in 0..100, so 0.45 is shown
            // as 45.
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            sysBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        win.init(100, 10, brightness, 1, sysBrightness, true);
        // Night state in the general config follows whether the current theme name starts with the
        // night theme prefix.
        boolean isYeJianTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

        ConfigMgr.getInstance().getGeneralConfig().changeNight(isYeJianTheme);

        // The day theme is remembered only when not in night mode, so a night theme never
        // overwrites it.
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean isSys) {

                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(isSys);
                } else {
                    configChanger.enableAutoBrightness(isSys);
                }
                if (isSys) {
                    activity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    activity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }

            @Override
            public void onSwitchNight(boolean isNight) {
                configChanger.enableNightMode(isNight,
                        book.isFixedLayout());
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", isNight ? "1" : "0");
                BEvent.event("bkmu0701", map);
            }

            @Override
            public void onChangeBright(float brightness) {

                // Moving the slider turns off automatic brightness for the current mode and saves
                // value / 100, so 45 is stored as 0.45.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(brightness / 100f);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(brightness / 100f);
                    configChanger.enableAutoBrightness(false);
                }
                isBrightnessChanged = true;

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(brightness));
                BEvent.event("bkmu0702", map);

                activity.setBrightnessToConfig();
            }

        });

        mControl.show(900000001, win);
    }

    private void toggleScreenDirection() {
        BehaviorReporter.reportScreenDirection(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isAvailable(true));
        // Multi-window mode and fixed layout books both block rotation before any privilege check.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }
        if (book.isFixedLayout()) {
            APP.showToast(R.string.tip_read_screendir_limit);
            return;
        }

        if (isScreenDirectionAllowed()) {
            // The other orientation is kept in the settings and asked of the activity.
            int next = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            configChanger.screenDirectionTo(next);
            activity.setRequestedOrientation(next);
        }
    }

    private boolean isScreenDirectionAllowed() {
        boolean isAvailable = PrivilegeManager.getInstance().isAvailable(true);
        if (!isAvailable) {
            // Without the privilege the order page is opened after 300 ms and the rotation is
            // refused.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrivilegeManager.getInstance().openOrderPage(0, true);
                }
            }, 300);
        }
        return isAvailable;
    }

    private void showReaderSettings() {
        BEvent.event("bkmu12");
        bookView.requestRender();
        // The settings screen opens 300 ms after a render request, which gives the page time to
        // draw first. The status bar is restored before the activity is started.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreStatusBar();
                Intent data = new Intent(getActivity(), ActivityReaderSetting.class);
                data.putExtra("setting_type", "default");
                startActivityForResult(data, 17);
                Util.overridePendingTransition(getActivity(), com.vellelor.iReader.shiguang.R.anim.push_left_in,
                        com.vellelor.iReader.shiguang.R.anim.push_left_out);
            }
        }, 300);
    }

    private void showCatalogAndNotes(boolean isReload) {
        // The catalog view is created once and kept until it closes. Its listeners are set again
        // on every call.
        if (mBrowserLayout == null) {
            mBrowserLayout = new ReadStatusView(getActivity());
            mBrowserLayout.setIdeaManager(ideaManager);
        }

        mBrowserLayout.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowIndex) {

            }

            @Override
            public void onClosed(int windowIndex) {
                // On close the view is released and dropped, and the catalog listener is cleared
                // so the loader no longer refers to it. A cloud book with no book item clears it
                // under the id "0".
                mBrowserLayout.release();
                mBrowserLayout = null;
                if (isCloudBook()) {
                    String bookId = "0";
                    if (book != null && book.getBookItem() != null) {
                        bookId = book.getBookItem().mBookID + "";
                    }
                    ChapPackDownloader.getInstance().setCatalogListener(bookId, null);
                } else {
                    EbkCatalogLoader.getInstance().setCatalogListener((CatalogListener) null);
                }
            }
        });

        mBrowserLayout.setOnItemClickListener(new OnCatalogItemClickListener() {

            @Override
            public void onItemClick(Object obj, Object sender, int type) {
                mControl.dissmiss(900000001);
                if (sender instanceof ChapterListAdapter) {
                    ChapterItem chapItem = (ChapterItem) obj;
                    layoutCore.onGotoChap(chapItem.getId());
                    FeeTracker.getInstance().setSource("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    // The reported cid is one-based, while the core chapter id is zero-based:
                    // chapter id 0 is sent as "1".
                    map.put("cid", String.valueOf(chapItem.getId() + 1));
                    BEvent.event("bkmu0901", map);
                } else if (sender instanceof BookmarkListAdapter) {
                    BookMark bookMark = (BookMark) obj;
                    layoutCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList");
                } else if (sender instanceof NoteListAdapter) {
                    if (obj instanceof BookHighLight) {
                        layoutCore.onGotoPosition(((BookHighLight) obj).positionS);
                    } else {
                        layoutCore.onGotoPosition(((PercentIdeaBean) obj).positionE);
                    }
                    BEvent.event("notesList");
                }
            }

            @Override
            public void onItemLongClick(Object obj, Object sender, int type) {
                // Long clicks on chapters do nothing. Only bookmarks and notes show options.
                if (!(sender instanceof ChapterListAdapter)) {
                    if (sender instanceof BookmarkListAdapter) {
                        mBrowserLayout.showBookmarkOptions(getActivity(), obj);
                    } else if (sender instanceof NoteListAdapter) {
                        mBrowserLayout.showNoteOptions(getActivity(), obj, type);
                    }
                }
            }
        });

        // A zero width and height are passed when the content view does not exist yet.
        mBrowserLayout.show(mControl, book, layoutCore, configChanger.getRenderConfig(),
                contentView != null ? contentView.getWidth() : 0,
                contentView != null ? contentView.getHeight() : 0, adHeight);
    }
    /**
     * Rebuilds the core catalog from EBK3 items. The list is cleared only when the book has
     * chapters, so an empty list keeps the old catalog and returns false.
     */
    private boolean loadCatalog() {
        boolean isSucess = false;
        if (layoutCore != null) {
            List<ChapterItem> catalogs = book.getChapterList(false);
            if (catalogs != null) {
                int count = catalogs.size();
                if (count > 0) {
                    // The clear, start, items and over calls must come in this order: the start
                    // call comes after the clear, and over is called once after the last item.
                    layoutCore.clearCatalogList();
                    layoutCore.addCatalogStart(book.getBookName(),
                            book.getAuthor());
                    for (int i = 0; i < count; ++i) {
                        ChapterItem chapItem = catalogs.get(i);
                        // Entries that are not EBK3ChapterItem are skipped, but they still count
                        // toward the size that decides success.
                        if (chapItem != null && chapItem instanceof EBK3ChapterItem) {
                            EBK3ChapterItem item = (EBK3ChapterItem) chapItem;
                            layoutCore.addCatalogItem(item.mName,
                                    item.mWordCount, item.getChapIndex(),
                                    item.getEditVersion(), item.isDeleted());
                        }
                    }
                    layoutCore.addCatalogOver();
                    isSucess = true;
                }
            }
        }
        return isSucess;
    }

    /**
     * Builds the catalog for a cloud serial book only. Non-SerialEpub items are skipped, and
     * success is returned only when the chapter list has at least one entry.
     */
    private boolean loadSerialCatalog() {
        boolean isSucess = false;
        if (layoutCore != null && isCloudBook()) {
            List<ChapterItem> catalogs = book.getChapterList(false);

            if (catalogs != null) {
                int count = catalogs.size();

                if (count > 0) {
                    layoutCore.clearCatalogList();
                    layoutCore.addCatalogStart(book.getBookName(),
                            book.getAuthor());

                    for (int i = 0; i < count; ++i) {
                        ChapterItem chapItem = catalogs.get(i);
                        if (chapItem != null
                                && chapItem instanceof SerialEpubChapterItem) {
                            SerialEpubChapterItem item = (SerialEpubChapterItem) chapItem;
                            layoutCore.addCatalogItem(item.mName,
                                    item.mWordCount, item.getChapIndex(),
                                    item.getEditVersion(), item.isDeleted());

                            // A null file list becomes "" so that split(";") cannot throw.
                            // "".split(";") gives one empty entry, so each chapter still passes a
                            // one-element file array.
                            if (item.mChapFiles == null)
                                item.mChapFiles = "";

                            layoutCore
                                    .addCatalogData(
                                            item.getChapIndex(),
                                            item.mLevel,
                                            item.mChapFiles.split(";"),
                                            TextUtils.isEmpty(item.mChapWords) ? null
                                                    : parseIntArray(item.mChapWords
                                                    .split(";")),
                                            TextUtils.isEmpty(item.mChapSizes) ? null
                                                    : parseIntArray(item.mChapSizes
                                                    .split(";")));
                        }
                    }

                    layoutCore.addCatalogOver();
                    // Cloud sync is allowed only after a full serial catalog has been handed to
                    // the core.
                    isCloudSyncAllowed = true;
                    isSucess = true;
                }
            }
        }
        return isSucess;
    }

    // Entries that are not numbers become -1.
    private static int[] parseIntArray(String[] strs) {
        int[] retValues = null;
        if (strs != null && strs.length != 0) {
            retValues = new int[strs.length];
            for (int i = 0; i < strs.length; i++) {
                try {
                    retValues[i] = Integer.parseInt(strs[i].trim());
                } catch (NumberFormatException ex) {
                    retValues[i] = -1;
                }
            }
        }
        return retValues;
    }
    private void showThemeWindow() {
        // If guide "guideOld19" is showing, message 910034 is sent before the window opens.
        if (GuideManager.isShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        final WindowCustomBackgroundTheme win = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        customThemeWindow = win;
        customThemeWindow.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            /**如果点击了颜色,则需要切换控件的选中状态*/
            public void onItemClick(View v, int viewtype, ConfigSummary summry) {
                WindowReadFont win = (WindowReadFont) mControl.getWindow(900000001);
                if (win != null) {
                    win.changeThemeSelected(summry);
                }

                // The theme is switched before the font or background change, so the change is
                // applied on top of the chosen theme.
                configChanger.themeTo(summry.name);
                switch (viewtype) {
                    case 1:
                        int id = (Integer) v.getTag();
                        configChanger.fontColorTo(id);

                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("ztys", String.valueOf(id));
                        BEvent.event("bkmu060301", map);

                        break;

                    case 2:
                        // Names starting with "theme_bg_yejian" turn on night mode. Any other
                        // theme records the current theme and turns night mode off.
                        if (summry.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summry.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // An Integer tag is a solid background color. Any other tag is taken to be
                        // a BackgroundImage.
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int color = (Integer) tag;
                            configChanger.bgColorTo(color);
                        } else {
                            BackgroundImage bgThumb = (BackgroundImage) v.getTag();
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(bgThumb.imagePath);
                        }

                        break;
                    default:
                        break;
                }
            }

            @Override
            /**此处处理点击换背景和保存成功的回调*/
            public void onViewClick(View v, int type, ConfigSummary summry) {
                switch (type) {
                    case 3:
                        BEvent.event("bkmu_bkg");

                        // Any pending image-open callback is removed before a new one is posted,
                        // so quick repeated taps open the picker only once.
                        getHandler().removeCallbacks(mOpenImageRunnable);
                        getHandler().postDelayed(mOpenImageRunnable, 200);
                        EventMapData data3 = new EventMapData();
                        data3.page_type = "reading";
                        data3.page_name = "书籍阅读页";
                        data3.page_key = getBookIdString();
                        data3.cli_res_type = "image";
                        data3.block_type = "background";
                        data3.block_name = "自定义背景";
                        Util.clickEvent(data3);
                        break;

                    case 4:
                        configChanger.themeTo(summry.name);
                        if (summry.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summry.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // After a theme restore, the stored user background and font color are
                        // applied again on top of the theme.
                        reloadChapterHtml(-2);

                        UserStoreConfig theme = ConfigMgr.getInstance().getConfig_UserStore();

                        if (theme.useBgImg) {
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(theme.bgImgPath);
                        } else {
                            configChanger.bgColorTo(theme.bgColor);
                        }
                        configChanger.fontColorTo(theme.fontColor);
                        WindowReadFont winFont = (WindowReadFont) mControl.getWindow(900000001);
                        if (winFont != null) {
                            winFont.changeThemeSelected(summry);
                        }
                        APP.showToast("设置成功");
                        EventMapData data2 = new EventMapData();
                        data2.page_type = "reading";
                        data2.page_name = "书籍阅读页";
                        data2.page_key = getBookIdString();
                        data2.cli_res_type = "recovery";
                        data2.block_type = "background";
                        data2.block_name = "自定义背景";
                        Util.clickEvent(data2);
                        break;

                    default:
                        break;
                }
            }

        });
        win.setWindowInfo(APP.isScreenPortrait, isImmersive(), contentWidth, contentHeight);
        mControl.show(900000002, win);

    }
    /**
     * @category 调整自动滚屏速度
     */
    private void adjustAutoScrollSpeed(int type) {
        // type is the signed step added to the stored speed, and the result is clamped to 1..100
        // before it is saved and passed to the layout core.
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        speed += type;
        // Speeds above 100 are lowered to 100.
        if (speed > 100)
            speed = 100;
        // Speeds below 1 are raised to 1.
        if (speed < 1)
            speed = 1;

        configChanger.autoScrollSpeedTo(speed);
        layoutCore.setConfigScrollSpeed(speed);
        // The toast shows 101 - speed, so the stored range 1..100 appears reversed: a stored 1
        // shows as 100 and a stored 100 shows as 1.
        APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.tip_scroll_speed) + (101 - speed));
    }
    private void showDistanceWindow(ConfigSummary summry) {

        final WindowReadCustomDistance win;
        if (GuideManager.isShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        win = new WindowReadCustomDistance(getActivity().getApplicationContext());
        absWindow = win;
        absWindow.isImmersive = isImmersive();
        win.setCustomSummary(summry);
        win.setListenerSeek(new ListenerSeek() {
            @Override
            public void onSeek(View v, int progress, int max) {
            }

            @Override
            public void adjust(View v, int progress, int max) {
                // The style and layout of the custom summary are applied before the changed
                // spacing, so the spacing lands on that style and not on the one used before.
                ConfigSummary summry = win.getCustomSummary();
                if (summry != null) {
                    configChanger.styleTo(summry.name);
                    configChanger.layoutTo(summry.name, 0, isLandscape, isBookLoaded());

                }

                if (win.mDuanLine_SeekBar == v) {
                    // Progress is in tenths: a progress of 12 sets a section space of 1.2.
                    float space = progress / 10.0f;
                    configChanger.sectSpaceTo(space);
                } else if (win.mLineLine_SeekBar == v) {
                    float space = progress / 10.0f;
                    configChanger.lineSpaceTo(space);
                } else if (win.mUDLine_SeekBar == v) {
                    // Progress is in hundredths of an inch, converted to pixels for the current
                    // screen: a progress of 30 means 0.3 inch.
                    float inches = progress / 100.0f;
                    int pixels = Util.inToPixel(getActivity().getApplicationContext(), inches);
                    configChanger.paddingTBTo(pixels, isBookLoaded());
                } else if (win.mLRLine_SeekBar == v) {
                    float inches = progress / 100.0f;
                    int pixels = Util.inToPixel(getActivity().getApplicationContext(), inches);
                    configChanger.paddingLRTo(pixels, isBookLoaded());
                }

                WindowReadFont winFont = (WindowReadFont) mControl.getWindow(900000001);
                if (winFont != null) {
                    winFont.changeStyleSelected(summry);
                }
                BEvent.event("bkmu0605");

            }
        });

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowIndex) {


            }

            @Override
            public void onClosed(int windowIndex) {
                absWindow = null;
            }
        });

        win.setOnResetListener(new Runnable() {
            @Override
            public void run() {
                ConfigSummary summry = win.getCustomSummary();

                if (summry != null) {
                    configChanger.styleTo(summry.name);
                    WindowReadFont winFont = (WindowReadFont) mControl.getWindow(900000001);
                    // winFont is used without a null check, so a reset assumes window 900000001 is
                    // still open.
                    ConfigSummary s = winFont
                            .getStyle2Layout(summry.name);

                    configChanger.layoutTo(s.name, 0,
                            isLandscape, isBookLoaded());
                    scheduleRefresh();
                }

                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookIdString();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);
            }
        });

        mControl.show(900000002, win);

        ReadStyle c =
                ReadStyle.load(
                        ConfigMgr
                                .getInstance()
                                .getReadConfig().mUseStyle);
        ReadLayout b =
                ReadLayout.load(
                        ConfigMgr
                                .getInstance()
                                .getReadConfig().mUseLayout, 0);
        // paddingTop and paddingLeft are in inches here, because adjust() divides progress by 100
        // and converts the result with inToPixel.
        float fbili = b.paddingTop * 100;
        float fbila = b.paddingLeft * 100;
        // Distance seek bars work in hundredths of an inch for padding and tenths for spacing,
        // matching adjust(): a padding of 0.25 shows as 25, a line space of 1.5 as 15. Math.rint
        // rounds to the nearest integer so float error such as 0.2499 still gives 25.
        int jlbl = (int) Math.rint(fbili);
        int jlbr = (int) Math.rint(fbila);
        float fjlbl = c.lineSpace * 10;
        float fjlbr = c.sectSpace * 10;
        int jlbu = (int) Math.rint(fjlbl);
        int jlbd = (int) Math.rint(fjlbr);
        // Each maximum is scaled the same way as its current value, so the bar range and position
        // share one unit.
        win.setLRDistance((int) (ReadLayout.paddingLRMax * 100), 0, 1, jlbr);
        win.setUDDistance((int) (ReadLayout.paddingTBMax * 100), 0, 1, jlbl);
        win.setLineDistance((int) (ReadStyle.lineSpaceMax * 10), 0, 1, jlbu);
        win.setDuanDistance((int) (ReadStyle.sectSpaceMax * 10), 0, 1, jlbd);
        // setInited is called last, after the ranges and positions are set.
        win.setInited(true);
    }

    private static class ExtendedIdeaHolder extends IdeaHolder {
        public TextView extraText;

        private ExtendedIdeaHolder() {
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
            this.ideaManager.loadIdeas(this.currentChapterId, this.ideaChangeListener);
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
            // The chapters the book holds, against which the shelf's update check counts the server's.
            this.book.getBookItem().mChapterCount = this.book.getChapterCount();
            BookModel.updateBook(this.book.getBookItem());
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
                if (this.linkHandler != null) {
                    this.linkHandler.setAdId(this.adId);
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

            this.zoomGestureHandler = new ZoomGestureHandler(this.getActivity(), this.frameLayout, location, new PinchImageView.onImageViewStateChangeListener() {
                @Override
                public void onImageViewShow() {
                }

                @Override
                public void onImageViewDismiss() {
                    // The handler is cleared on dismiss, so the next image builds a new one.
                    BookBrowserFragment.this.zoomGestureHandler = null;
                }

                @Override
                public void onShareShow() {
                }

                @Override
                public void onShareHide() {
                }
            });
            this.zoomGestureHandler.show(this.layoutCore, strs.str1, strs.str2, isSlidable, false);
        }
    }

    /**
     * Dispatches a link tapped in the engine's page. Nothing happens until the link handler, the
     * book and its item all exist.
     */
    private final void handleJniMessage(JNIMessageStrs jni) {
        if (linkHandler == null || book == null || book.getBookItem() == null) return;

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

            linkHandler.onChapterAdClick(getActivity(), jni.str1);
        } else if (jni.str1.startsWith("iReaderGiftSend://1") || jni.str1.startsWith("iReaderGiftSend://2"))
        {
            linkHandler.onGiftSend(getActivity(), jni.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getChapterIndex());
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
            linkHandler.handleLink(getActivity(), book, jni.str1);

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
                    String reportedChapPath = chapPath;
                    if (FILE.isExist(reportedChapPath + ".error")) {
                        reportedChapPath += ".error";
                    }
                    params.put("chapPath", reportedChapPath);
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
                    String reportedChapPath = chapPath;
                    if (FILE.isExist(reportedChapPath + ".error")) {
                        reportedChapPath += ".error";
                    }
                    params.put("chapPath", reportedChapPath);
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
                    String reportedChapPath = chapPath;
                    if (FILE.isExist(reportedChapPath + ".error")) {
                        reportedChapPath += ".error";
                    }
                    params.put("chapPath", reportedChapPath);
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
            pendingChapterId = chapterId;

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

            ideaManager.loadIdeas(currentChapterId, ideaChangeListener);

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
                        SPHelperTemp.getInstance().setFloat("plugin_dict2_version", (float) pluginNewestVersion);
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
                linkHandler.handleLink(getActivity(), book, pLink);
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
                int pivotY = 1, triangleX;
                final int deviceWidth = bookView.getMeasuredWidth();
                final int deviceHeight = bookView.getMeasuredHeight();

                final TaggingLayout layout = new TaggingLayout(getActivity());

                int drawerWidth = contentWidth + marginToBorder * 2;
                int drawerHeight = contentHeight + paddingtolink * 2 + layout.getTriangleHeight();

                int drawerRealWidth = drawerWidth;
                int drawerRealHeight = drawerHeight;

                // Position
                int popupLeft = rect.left + (rect.right - rect.left) / 2 - drawerWidth / 2;
                int yOffest = 5;
                // Default placement is above the rect, leaving a 5 px gap. A negative value means
                // the popup would start off the top of the view.
                int popupTop = rect.top - drawerHeight - yOffest;
                final int triWidth = layout.getTriangleWidth();
                // Horizontal clamp: centre the popup on the rect, then pull it back inside the
                // view with marginToBorder of spacing. For example, rect centre 40, drawerWidth
                // 200 gives popupLeft = -60, which becomes marginToBorder.
                if (popupLeft < 0) {
                    popupLeft = marginToBorder;
                } else if (popupLeft + drawerWidth > deviceWidth) {
                    popupLeft = deviceWidth - drawerWidth - marginToBorder;
                }
                // Triangle position
                triangleX = rect.left + (rect.right - rect.left) / 2 - (triWidth / 2 + popupLeft);
                layout.setTriangle(triangleX, true);

                // Not enough room above the rect: the popup flips to whichever side has more
                // space, and its height is clipped to that space so the scroll view can scroll the
                // rest.
                if (popupTop < 0) {
                    final int spaceAbove = rect.top - yOffest;
                    final int spaceBelow = deviceHeight - rect.bottom - yOffest;
                    if (spaceAbove < spaceBelow) {
                        popupTop = rect.bottom;
                        // pivotY 0 marks a popup shown below the rect, and the triangle flips to point
                        // upward. pivotY 1, the default, means above.
                        pivotY = 0;
                        layout.setTriangle(triangleX, false);
                        if (spaceBelow > drawerHeight) {
                            drawerRealHeight = drawerHeight;
                        } else {
                            drawerRealHeight = spaceBelow;
                        }
                    } else {
                        if (spaceAbove > drawerHeight) {
                            drawerRealHeight = drawerHeight;
                        } else {
                            drawerRealHeight = spaceAbove;
                        }
                        // Above-placement with a clipped height: the bottom edge sits on rect.top,
                        // with no 5 px gap here.
                        popupTop = rect.top - drawerRealHeight;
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
                WindowSite win = new WindowSite(getActivity().getApplicationContext(), popupLeft, popupTop, drawerRealWidth, drawerRealHeight);
                // Pivot as a fraction of the popup width, taken from the rect centre. It can fall
                // outside 0..1 when the popup was clamped to an edge.
                float pivotX = (rect.left + (rect.right - rect.left) / 2 - popupLeft) * 1F / drawerWidth;
                win.setWindowPivotY(pivotY, pivotX);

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

        // Position
        int pivotY = 1, triangleX;
        int popupLeft = rect.left + (rect.right - rect.left) / 2 - drawerWidth / 2;
        int yOffest = 5;
        int popupTop = rect.top - drawerHeight - yOffest;
        final int triWidth = layout.getTriangleWidth();
        if (popupLeft < 0) {
            popupLeft = marginToBorder;
        } else if (popupLeft + drawerWidth > deviceWidth) {
            popupLeft = deviceWidth - drawerWidth - marginToBorder;
        }

        // Triangle position
        triangleX = rect.left + (rect.right - rect.left) / 2 - (triWidth / 2 + popupLeft);
        layout.setTriangle(triangleX, true);

        // Vertical flip and clip, as in showTaggingPopup: the popup goes on the larger side of the
        // rect, and its height is limited to the space there.
        if (popupTop < 0) {
            final int spaceAbove = rect.top - yOffest;
            final int spaceBelow = deviceHeight - rect.bottom - yOffest;
            if (spaceAbove < spaceBelow) {
                popupTop = rect.bottom;
                pivotY = 0;
                layout.setTriangle(triangleX, false);
                if (spaceBelow > drawerHeight) {
                    drawerRealHeight = drawerHeight;
                } else {
                    drawerRealHeight = spaceBelow;
                }
            } else {
                if (spaceAbove > drawerHeight) {
                    drawerRealHeight = drawerHeight;
                } else {
                    drawerRealHeight = spaceAbove;
                }

                popupTop = rect.top - drawerRealHeight;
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

        WindowSite win = new WindowSite(getActivity().getApplicationContext(), popupLeft, popupTop, drawerRealWidth, drawerRealHeight);
        float pivotX = (rect.left + (rect.right - rect.left) / 2 - popupLeft) * 1F / drawerWidth;
        win.setWindowPivotY(pivotY, pivotX);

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
                            chapterId, markType, uuids.toString(), isUp, footView);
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
                        saveIdea(content, isOnly, _remark, _isOnlyForSelf, _isEmpty);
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
        findErrHttpChannel.setOnHttpEventListener(new HttpEventListener() {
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
            findErrHttpChannel.postUrlString(URL.appendURLParam(URL.URL_FIND_ERROR),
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
            if (GuideManager.needShowGuide("guide_idea_circel_communication", 1001)) {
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
        return zoomGestureHandler != null && zoomGestureHandler.isShowing();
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

    private boolean isImmersive() {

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
        if (zoomGestureHandler == null && videoWindow == null && audioWindow == null) {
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
            win.isImmersive = isImmersive();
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
        } else if (zoomGestureHandler != null && zoomGestureHandler.isShowing()) {
            zoomGestureHandler.dismiss();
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
        if (zoomGestureHandler != null && zoomGestureHandler.isShowing()) {
            zoomGestureHandler.dismiss();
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
            mControl.resetByMultiWindow(isImmersive());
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
            PluginLauncher.startFragment(getActivity(), PluginLauncher.getPluginPrefix("pluginwebdiff_bookstore2") + "/SendGiftFragment", bd, 8457, true);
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
        PluginLauncher.startFragment(getActivity(), URL.URL_BOOK_REPORT, bd, -1, true);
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
                    int messageResId = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.string.cloud_load_book_sys_night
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
                        String ret = String.format(getString(messageResId), dateStr, Util.getHH_mm(cloudNoteRsp.timestamp),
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
        if (GuideManager.needShowGuide("guideOld19", 1001))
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

    // ---- the reader's own members that no piece declared ----

    private ListDialogHelper mListDialogHelper;

    /** A web window over the reader closed: the reader drops its references to it. */
    private final BookCityWindowListener bookCityListener = new BookCityWindowListener() {
        @Override
        public void onWindowRemoved(int type) {
            if (type == 4) {
                removeWebWindow();
            }
        }
    };

    /** Full screen (status bar hidden) or not. */
    private void applyDisplayState(boolean fullScreen) {
        if (fullScreen) {
            activity.hideSystemStatusBar();
        } else {
            activity.showSystemStatusBar();
        }
    }

    /** A touch event that the page must not answer begins (the page stops turning until it ends). */
    private void onEventBegin() {
        bookView.setEnabled(false);
    }

    private void onEventEnd() {
        bookView.setEnabled(true);
        clearSelection();
    }

    /** A link in the book or on a fee page. */
    private void openLink(String url, boolean newActivity, boolean finishSelf) {
        if (!TextUtils.isEmpty(url)) {
            EntranceHelper.openUrl(getActivity(), url, newActivity, finishSelf);
        }
    }

    /** Listening needs an opened book that isn't being listened to already. */
    private boolean canStartTts() {
        return layoutCore != null && layoutCore.isBookOpened() && !ttsController.isRunning();
    }

    /** "Report an error" in the head menu: the book's report page with the page's text. */
    private void openCheckIssues(int windowId) {
        mControl.dissmiss(windowId);
        openBookReport();
    }

    /** The book's detail page (a book of the store, by its id). */
    private void showBookInfo() {
        if (book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("bookId", String.valueOf(book.getBookItem().mBookID));
        PluginRely.startActivityOrFragment(getActivity(), "page://pluginwebdiff_bookdetail/BookDetailFragment", bundle);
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
     * The fee page of a chapter of a serialized book for sale that isn't on the device, while the
     * page scrolls (effect mode 3) and no purchase is under way; null otherwise.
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
        return mPresenter.getFeeHtmlItem(String.valueOf(book.getBookItem().mBookID), currentChapId);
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

    @Override
    public List<JNIChapterPatchItem> onLoadChapterPatchItems(int chapterIndex) {
        if (PrivilegeManager.getInstance().isAvailable(true) || mPresenter == null
                || !mPresenter.isShowChapterEndAd(adProxy, book.getChapterIdByIndex(chapterIndex))) {
            return null;
        }
        mPresenter.loadChapterEndAd(chapterEndAdView);
        return mPresenter.getChapterEndAdItems(chapterEndAdView);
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
                                        BookBrowserFragment.this.linkHandler.openLink(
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
                    channel.setOnHttpEventListener(new HttpEventListener() {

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
                    channel.postUrlString(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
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
                boolean handled = false;
                handled = layoutCore.onLongPress((int) e.getX(), (int) e.getY());
                if (!handled) {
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

    // ---- fee and serialized-book members ----

    /** A book in chapters kept by the server, fetched a chapter at a time. */
    public boolean isSerializedEpub() {
        return book instanceof SerializedEpubBook;
    }

    /** A book whose chapters still come out (it may grow). */
    public boolean isSerialBook() {
        return book instanceof com.torbedor.iReader.read.Book.SerialBook;
    }

    /** The catalogue is followed only for an open serial book. */
    public boolean canUpdateCatalog() {
        return bookReady && isSerialBook();
    }

    /** The book's chapters changed: the catalogue and the menu's chapter bar show them again. */
    public void updateCatalog() {
        if (book == null) {
            return;
        }
        book.getChapterList(true);
        if (mBrowserLayout != null) {
            mBrowserLayout.refresh();
        }
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
    }

    /** The engine asks for the chapter's key (chapterId 1-based, -9527 for a whole book). */
    public void requestDrmToken(int bookId, int chapterId) {
        openChapterNoAnim(bookId, chapterId);
    }

    /** The chapter's key ran out: the keys kept are dropped and a new one is asked for. */
    public void refreshDrmToken(int bookId, int chapterId) {
        ChapterTokenProvider.reset();
        lastChapIndex = -1;
        isDrmTokenLoaded = false;
        openChapterNoAnim(bookId, chapterId);
    }

    /** The chapter being opened is for sale: its fee page shows. */
    public void showFeeTip() {
        hideProgressDialog();
        reloadChapterHtml(-1);
    }

    /** The prices changed: every fee page is drawn again. */
    public void refreshFeeTip() {
        reloadChapterHtml(-2);
    }

    /** Back in the reader (from an order page, a setting): the privilege and the fee page of the chapter read are looked at again. */
    public void refreshReadState() {
        refreshPrivilegeState();
        if (bookReady && layoutCore != null && layoutCore.isHtmlFeePageCur()) {
            reloadChapterHtml(-1);
        }
    }

    /** The chapter (0-based) is fetched and opened again. */
    public void reloadChapter(int chapterIndex) {
        if (book != null && book.getBookItem() != null) {
            openChapter(book.getBookItem().mBookID, chapterIndex);
        }
    }

    /** No membership offer for the book: the chapter is bought on the order page. */
    public void showNormalOrderButton(int vBuy) {
        buyChapter(vBuy);
    }

    /** The book can be had with a membership: the dialog offers it. */
    public void showVipOrderButton(boolean isSuperVip, boolean isVipUser, boolean isVipBook) {
        showVipBuyDialog(isSuperVip, isVipUser ? 1 : 0, isVipBook ? 1 : 0);
    }

    /** Whether a tap in the insert page's ad goes to the ad: not while a window or the menu is open, where it closes that. */
    public boolean shareApp() {
        return mControl == null || !mControl.hasShowWindow();
    }
}
