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
import com.torbedor.iReader.read.Core.Class.OpenFailInfo;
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
    private BroadcastReceiver broadcastReceiver;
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
    private ReadTaskTracker readTask;
    private ReadTaskTracker ttsTask;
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
    private Rect selectRect;
    private BookHighLight bookHighLight;
    private long lastTouchTime;
    private int lastChapterId = -1;
    private int lastPageIndex = -1;
    private Time time = new Time();
    private boolean isChapFeeRetry = false;
    private MotionEvent downEvent = null;
    public MotionEvent touchEvent = null;
    private MotionEvent motionEvent = null;
    private boolean isIdeaEmpty = true;
    private boolean isDragging = false;
    private OpenFailInfo failInfo = new OpenFailInfo();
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

    private Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run()
        {
            layoutCore.onRefreshPage(true);
            isRefreshPending = false;
        }
    };

    boolean isRefreshPending = false;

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
            readTask = ReadTaskTracker.getInstance().create("read");
            ttsTask = ReadTaskTracker.getInstance().create("TTS");
            loadAds();

            return contentView;
        }
    }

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
     * Accesses WindowManager.LayoutParams#buttonBrightness through reflection, since the field
     * is not part of the public SDK.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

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

    class CancelExitListener implements APP.CancelListener {

        @Override
        public void onCancel(Object obj) {
            finishWithFailCode(2);
            getActivity().finish();
        }
    }

}
