package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.account.ui.ReadTimeManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.DeviceFlags;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import readstatus.ReadStatusView;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sEnabled;
    public static boolean sConfigChanged = false;
    private ReadStatusView mBrowserLayout;
    public BookView bookView;
    public BookModel book;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public boolean isBookOpened;
    boolean isFromDrm = false;
    private String bookId;
    private int lastChapterId2 = -1;
    private int lastPageIndex = -1;
    private boolean isAutoScrolling;
    private Time time = new Time();
    private boolean isBrightnessChanged = false;
    private GestureDetector gestureDetector;
    private View.OnKeyListener keyListener;
    private ZoomGestureHandler bookCallback;
    private HighLighter highLighter;
    private IdeaManager ideaManager;
    private Searcher searcher;
    private GalleryManager galleryManager;
    /**
     * Read TTS
     */
    private TtsController ttsController;
    private boolean isPageTurning;
    private boolean isAutoTurnPage;
    private MotionEvent downEvent = null;
    public MotionEvent touchEvent = null;
    private MotionEvent motionEvent = null;
    private boolean isFirstPage;
    private boolean isFromShelf = false;
    private boolean isVerticalLayout;
    private boolean isChapterLoading;
    private boolean isCloudBook;
    private int[] diffScreenPadding = new int[]{0, 0, 0, 0};
    private boolean mNeedRefresh;
    private int infoBarOffset = Util.dipToPixel2(6);
    private boolean drmPending;
    private boolean isLayoutReady;
    private int mReadMode;
    private BroadcastReceiver mIdeaReceiver;
    private Activity_BookBrowser_TXT activity;
    private View contentView;
    private IReadWidget readWidget;
    private NightShadowBookBrowserFrameLayout frameLayout;
    private FrameLayout adContainer;
    private String adSource;
    private int adHeight;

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

    private int mAdChapterCounter;

    /**
     * Reflective access to WindowManager.LayoutParams#buttonBrightness.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The field lookup is cached in a static variable; after a failed lookup it stays null,
         * the lookup is retried on every call, and setButtonBrightness does nothing.
         */
        static boolean hasButtonBrightness() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            return true;
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Pending refresh posted by scheduleRefresh; clearing isFromDrm after onRefreshPage reopens
     * the window so the next scheduleRefresh call can post again.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isFromDrm = false;
        }
    };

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
     * Coalesces refresh requests: isFromDrm is set while a refresh is pending, so further calls
     * inside the 200 ms window are dropped, and the removeCallbacks/postDelayed pair leaves at
     * most one mRefreshRunnable queued.
     */
    private void scheduleRefresh() {
        if (isFromDrm) {
            return;
        }
        isFromDrm = true;
        getHandler().removeCallbacks(mRefreshRunnable);
        getHandler().postDelayed(mRefreshRunnable, 200);
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";

        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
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
            highLighter.setCurrentWidth(lastChapterId2, lastPageIndex);
        }
        // A new ConfigChanger is bound to layoutCore on every call, so it always reflects the
        // latest applied configuration.
        configChanger = new ConfigChanger(layoutCore);
        float left;
        float right;
        float bottom;
        float top;
        // With no surface width known yet (lastChapterId2 <= 0), the idea rect is centred on the
        // display width; otherwise on the surface. The expression is (width - ideaWidth) / 2, e.g.
        // width 1080 and ideaWidth 200 give left 440 and right 640.
        left = (lastChapterId2 <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : lastChapterId2 - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // With no surface height yet, the bottom falls back to the display height minus the status
        // bar when the system bar is shown; the rect then spans one info bar height above that
        // bottom.
        if (lastPageIndex <= 0) {
            bottom = DeviceInfor.DisplayHeight(getActivity())
                    - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0);
        } else {
            bottom = lastPageIndex;
        }
        top = bottom - renderConfig.getInfoBarHeight();
        RectF param = new RectF(left, top, right, bottom);
        layoutCore.setInformationIdeaRectParam(param);
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0);
    }

    private void updateFullscreenBackground() {
        // lastPageIndex / lastChapterId2 is height / width; portrait surfaces at or above 1.89
        // (e.g. 2160 / 1080 = 2.0) count as tall screens and get the fullscreen background, as do
        // all non-portrait surfaces.
        if (!activity.isScreenPortrait()
                || lastPageIndex * 1.0f / lastChapterId2 >= 1.89f) {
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
                    // lastChapterId2 and lastPageIndex hold the last surface width and height; the
                    // layout is rebuilt only when the size actually changes, so repeated callbacks
                    // with the same size cost nothing.
                    if (lastChapterId2 != width || lastPageIndex != height) {
                        lastChapterId2 = width;
                        lastPageIndex = height;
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
                            layoutCore.onSurfaceChange(lastChapterId2, lastPageIndex);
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

}
