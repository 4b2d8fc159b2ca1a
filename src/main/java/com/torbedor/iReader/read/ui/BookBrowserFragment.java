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
import voicerelation.RelationLoader;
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
    private BookLinkHandler feeJumper;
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
    private ChapterChangeListener actionObserver;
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
    private boolean mIsDisplayingAd;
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
    private ZoomGestureHandler bookCallback;
    private boolean isPageTurning;
    private boolean isFirstPage;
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

    private RelationLoader.Callback mRelationCallback = new RelationLoader.Callback() {
        @Override
        public void onRelationLoaded(Relation loadedRelation) {
            relation = loadedRelation;
            hasRelation = true;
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
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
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
            feeJumper = new BookLinkHandler();
            feeJumper.setBook(book);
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
            actionObserver = new ChapterChangeListener(this);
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
    class CancelExitListener implements APP.CancelListener {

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
    class DownloadCancelListener implements APP.CancelListener {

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

        // After returning from an ad, the order resumes and the launched id resets to -1 so the ad
        // is not treated as still showing.
        if (mIsDisplayingAd) {
            resumeDrmOrder();
            mIsDisplayingAd = false;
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
        actionObserver = null;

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
                isImmersive2() &&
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
            channel.setHttpEventListener(new HttpEventListener() {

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
            channel.requestUrl(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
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
                        String g = data.getStringExtra("gift");
                        JSONObject json = new JSONObject(g);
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
        // not ready yet. Otherwise the listener returns and the reader stays open. Events 12 and
        // 13 add to the shelf. Event 11 only records the click. Every path that passes the check
        // reaches exitReader.
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), summary, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                if (what == 1) {
                    if (!isSerializedEpub() || bookReady) {
                        return;
                    }
                }

                switch (what) {
                    case 1:
                    case 12:
                    case 13: {
                        BookItem item = book != null ? book.getBookItem() : null;
                        BookModel.addToShelf(item);
                        if (item != null) {
                            ReadRecordManager.getInstance().onAddedToShelf(item.mBookID);
                            ReadTimeManager.getInstance().onAddedToShelf(item.mBookID);
                        }
                    }
                    break;
                    case 11:
                        ArrayMap<String, String> mapAdd = new ArrayMap();
                        mapAdd.put("page_type", "reading");
                        mapAdd.put("page_key", book.getBookItem().mBookID + "");
                        mapAdd.put("cli_res_type", "confirm");
                        mapAdd.put("block_type", "window");
                        mapAdd.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(mapAdd, true, null);
                        GdtActionTracker.logAddToWishlist();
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
     * Tear-down is wrapped so that a failure part way only logs. The shutdown, key clearing and
     * activity finish after the try always run.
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
                refreshCatalog();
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
                feeJumper.jump(getActivity(), book, strUrl);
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
                    refreshCatalog();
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
            float spanRight = (float) (dividerX +
                    APP.getResources().getDimensionPixelSize(com.vellelor.iReader.shiguang.R.dimen.txt_idea_bottom_width));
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
                    boolean refreshFirst = ((ChapterFeePresenter) mPresenter).payMode == 0;
                    ((ChapterFeePresenter) mPresenter).payMode = order.downloadInfo.feeUnit;
                    if (refreshFirst) {
                        reloadChapterHtml(-2);
                    }
                }
                // A missing charging info or a nonzero price means a fee page is needed. Preview
                // text is fetched only when a preview URL exists.
                if (order.chargingInfo == null || order.chargingInfo.price != 0) {
                    if (TextUtils.isEmpty(order.mPreReadValue)) {
                        if (TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
                            ((ChapterFeePresenter) mPresenter).showPreReadContent = false;
                            reloadChapterHtml(order.downloadInfo.chapterId);
                        } else {
                            ((ChapterFeePresenter) mPresenter).showPreReadContent = true;
                            mPresenter.requestPreRead(String.valueOf(order.downloadInfo.bookId), order);
                        }
                    } else {
                        ((ChapterFeePresenter) mPresenter).showPreReadContent = true;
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
                        getBookId2();
                    } catch (Exception e1) {
                    }
                }
            }
        });
    }

    public void getBookId2() {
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
                            if (bookCallback != null && (bookCallback.isZooming() || bookCallback.isPinching())) {
                                if (downEvent != null) {
                                    bookCallback.handleTouch(v, downEvent);
                                    // The stored down event is replayed only once and then
                                    // recycled, so it is never delivered twice or leaked.
                                    downEvent.recycle();
                                    downEvent = null;
                                }
                                boolean b = bookCallback.handleTouch(v, event);
                                // Any gesture-ending action deactivates the zoom handler, so the
                                // next touch starts fresh.
                                if (action == MotionEvent.ACTION_CANCEL ||
                                        action == MotionEvent.ACTION_DOWN ||
                                        action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                    bookCallback.setActive(false);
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
            final boolean isEnableImmersive = isImmersive2();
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
                                        ReadHeadMenu time_mgr = new ReadHeadMenu(book);
                                        time_mgr.show(getActivity(), mControl, this
                                                , (book != null && !book.isLocalBook() && book.getBookItem().mBookOverStatus == 0 && book.getBookItem().mBookID != 0)
                                                , isFirstPage, true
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
                                        ideaManager.loadIdeas(currentChapterId + 1, actionObserver);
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
                                        // The setting is changed directly when notifications are allowed, or on the
                                        // first page; otherwise the permission warning is shown.
                                        if (PushHelper.isNotificationEnabled() || isFirstPage) {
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
     * isFirstPage takes whatever the response body's "state" reports, and that value is saved and
     * reported. Nothing is sent while bookId is empty.
     */
    public void changeUpdateNotify() {
        if (!StringUtil.isEmpty(bookId)) {
            String ischange = isFirstPage ? "0" : "1";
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
                                            isFirstPage = jsonObject.optBoolean("state");
                                            SerialNotifyUtil.saveState(bookId, isFirstPage);
                                            if (book != null && book.getBookItem() != null) {
                                                reportUpdateNotifyEvent(bookId, book.getBookItem().mName, isFirstPage);
                                            }
                                        }
                                        // Toasts are posted to the application handler rather than
                                        // shown directly from the HTTP callback, whose thread is
                                        // not fixed here.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(isFirstPage ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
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
     * Refreshes isFirstPage from the server. With no network (net type -1) it uses the locally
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
                                        isFirstPage = jsonObject.optBoolean("state");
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
     * leaves the current value of isFirstPage untouched.
     */
    private void loadUpdateNotifyState() {
        String ids = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(ids)) {
            isFirstPage = false;
            return;
        }

        String[] temps = ids.split(",");
        if (temps.length == 0) {
            isFirstPage = false;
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
                isFirstPage = true;
                return;
            }
        }
        isFirstPage = false;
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

    private static class IdeaHolder {
        public ViewGroup container;
        public TextView nickNameText;
        public AnimateCircleImageView avatarView;
        public ImageView levelIcon;
        public ImageView authorIcon;
        public ImageView vipIcon;
        public ImageView likeIcon;
        public TextView contentView;
        public TextView timeText;
        public TextView levelText;
        public View divider;
        public TextView countAnimView;
        public String avatarPath;
    }

    /**
     * Wires the page-turn and feature buttons of the font window's read-type panel. Needs
     * layoutCore, book and configChanger to be ready.
     */
    private void initReadTypeMenu(final WindowReadFont windowReadFont) {
        WindowReadType win = windowReadFont.getWindowReadType();
        win.isImmersive = isImmersive2();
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

                        SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) newestVersion);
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
        winFont.isImmersive = isImmersive2();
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
            public boolean changeHVLayout(boolean swith) {
                boolean success = true;
                // Books with a nonzero fixed layout type cannot switch between horizontal and
                // vertical; false tells the window the switch was refused.
                if (book != null && 0 != book.getFixedLayoutType()) {
                    APP.showToast(R.string.book_forbiden_layout_type_change);
                    success = false;
                } else {
                    ArrayMap<String, String> ev = new ArrayMap<String, String>();
                    ev.put("tg", String.valueOf(!swith ? 1 : 0));
                    BEvent.event("verTyp", ev);
                    configChanger.changeHVLayout(swith);
                    // The highlighter must follow the new direction so selections are drawn along
                    // the right axis.
                    isVerticalLayout = swith;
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
        win.isImmersive = isImmersive2();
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
        boolean isImmersive = isImmersive2();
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
            // The current orientation is saved before forcing landscape.
            configChanger.screenDirectionTo(activity.getRequestedOrientation());
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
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
        win.setWindowInfo(APP.isScreenPortrait, isImmersive2(), contentWidth, contentHeight);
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
        absWindow.isImmersive = isImmersive2();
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
                    float d1 = progress / 10.0f;
                    configChanger.sectSpaceTo(d1);
                } else if (win.mLineLine_SeekBar == v) {
                    float d1 = progress / 10.0f;
                    configChanger.lineSpaceTo(d1);
                } else if (win.mUDLine_SeekBar == v) {
                    // Progress is in hundredths of an inch, converted to pixels for the current
                    // screen: a progress of 30 means 0.3 inch.
                    float in1 = progress / 100.0f;
                    int d1 = Util.inToPixel(getActivity().getApplicationContext(), in1);
                    configChanger.paddingTBTo(d1, isBookLoaded());
                } else if (win.mLRLine_SeekBar == v) {
                    float in1 = progress / 100.0f;
                    int d1 = Util.inToPixel(getActivity().getApplicationContext(), in1);
                    configChanger.paddingLRTo(d1, isBookLoaded());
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
}
