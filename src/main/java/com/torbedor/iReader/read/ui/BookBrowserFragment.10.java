package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ReadStyleSummary;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerStyleItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static boolean sReaderActive;
    public static boolean sNeedRestart = false;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;
    private HighLighter highLighter;
    private Searcher searcher;
    public String bookPath;
    public boolean isBookOpened;
    private boolean isVerticalLayout;
    private Activity_BookBrowser_TXT activity;
    private long lastTouchTime;

    private boolean isCloudBook;
    private String bookId;
    private boolean mNeedRefresh;

    private boolean isLandscape;
    private ViewHighLight viewHighLight;
    private ReadMenu_Bar readMenuBar;

    private VideoWindow bookPresenter;
    private WindowBase currentWindow2;
    private NightShadowBookBrowserFrameLayout frameLayout;

    private GuideHelper guideHelper;
    private boolean isAutoScrolling;

    private boolean isBrightnessChanged = false;
    private CountDownTimer countDownTimer;
    public String bookType = "";

    private static class IdeaChangedListener implements IdeaManager.OnIdeaChangedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The listener holds the fragment only weakly, so a fragment that has gone away is
            // skipped rather than kept alive; only changes touching the chapter being shown cause
            // a relayout and refresh.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null
                    && chapterIds.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class ParamKeys {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";
    }

    /**
     * Reflective access to WindowManager.LayoutParams#buttonBrightness.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Looks the field up once and caches it; returns true when it is already cached or was
         * just found, false when the class or field cannot be found, in which case
         * setButtonBrightness does nothing.
         */
        static boolean loadField() {
            boolean result = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> clz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    result = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result;
        }

        /**
         * Silently does nothing unless loadField has succeeded earlier; reflection failures are
         * printed and swallowed so brightness changes never throw.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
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
        if (book.hasSpecifiedLayout()) {
            currentLang = book.isSpecifiedVertical() ? 2 : 1;
        }
        final WindowReadFont winFont = new WindowReadFont(getActivity(), book, layoutCore.getLanguageMode(), currentLang);
        currentWindow2 = winFont;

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
                                    data.page_key = getBookId3();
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
                            data2.page_key = getBookId3();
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
                if (guideHelper != null && guideHelper.getGuideType() == 19) {
                    guideHelper.dismiss();
                }
                // Clearing the reference marks that no font window is open.
                currentWindow2 = null;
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

}
