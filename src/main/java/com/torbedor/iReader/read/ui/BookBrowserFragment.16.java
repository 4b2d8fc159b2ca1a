package com.torbedor.iReader.read.ui;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.UrlOpener;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.tools.ScreenInsets;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowSite;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<com.torbedor.iReader.ui.presenter.ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static boolean sIsReading;
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean sNeedRefresh = false;
    private HighLighter mHighLighter;
    private BookLinkHandler mFeeJumper;
    private GalleryManager mGalleryPageMgr;
    private boolean hasPendingSelection;
    private GuideHelper guideHelper;
    public boolean isBookOpened;
    private DictPlugin dictPlugin;
    private boolean mIsAdShowing;
    private IReadWidget readWidget;
    public LayoutCore mLayoutCore;
    public ConfigChanger mConfigChanger;
    public BookView bookView;
    public BookModel mCurrentBook;
    public String mBookPath;
    private boolean mIsPaused;
    private boolean mIsExiting;
    private BookHighLight bookHighLight;
    private long lastTouchTime;
    private boolean mCanTurnPage = true;
    private boolean mIsJumping = false;
    private ArrayMap<String, String> mEventParams = new ArrayMap<>();
    private boolean mIsDestroyed = false;
    private int currentChapterId = -1;

    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isNew, ArrayList<Integer> chapIdList) {
            // The listener holds only a weak reference. Once the fragment is collected or its
            // layout core is gone, chapter changes are ignored.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mLayoutCore == null) {
                return;
            }
            // Re-layout only when the changed ids include the chapter being read. A
            // currentChapterId of -1 matches nothing unless -1 is in the list.
            if (chapIdList.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().mLayoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    // Accesses the hidden WindowManager.LayoutParams.buttonBrightness field through reflection
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The field lookup is cached after the first success. A failed lookup leaves it null, so
         * the lookup is retried on every call and isSupported stays false.
         */
        static boolean isSupported() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                            .getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            }
            return true;
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float btnBrightness) {
            // Does nothing unless isSupported() has found the field first.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, btnBrightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, keycodes 24 and 25 (volume up and down) are returned
            // unhandled rather than passed to the layout core.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case 24:
                    case 25:
                        return false;
                }
            }
            return mLayoutCore.onKey(Util.getJNIKeyEventCode(event), Util.getJNIKeyEventAction(event));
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
        menuWidth -= ScreenInsets.getInsets()[0] * 2;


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
        } else if (mLayoutCore.isHighlightOverlap(0) ||
                mLayoutCore.isHighlightOverlap(1)) {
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
                        mHighLighter.clearPicture();
                        mLayoutCore.exitHighlight();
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
                        delete.put("bid", getCurrentBookId());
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
                            summary = mLayoutCore.getHighlightContent(-1, 0);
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
                        map1.put("bid", getCurrentBookId());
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
            summary = mLayoutCore.getHighlightContent(-1, 0);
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
                mFeeJumper.handleLink(getActivity(), mCurrentBook, pLink);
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
}
