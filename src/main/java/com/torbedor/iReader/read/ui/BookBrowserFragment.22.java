package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeHelper;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;

import epub.task.ChapPackDownloader;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;
import privilege.PrivilegeManager;
import trace.ChapFeeTracer;
import web.VipUrls;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean sEnabled;
    public static boolean flagC = false;
    private String bookPath;
    private boolean bookReady;
    private TtsController ttsController;
    private BookLinkHandler feeJumper;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow currentWindow;
    private boolean bottomOffsetEnabled;
    private int bottomOffset;
    private LayoutInflater layoutInflater;
    private WindowBase baseWindow;
    private WindowCustomBackgroundTheme customThemeWindow;
    private AbsWindow absWindow;
    public boolean isBookOpened;
    private IAdView adView;
    private boolean isOpenSucceeded;
    private String drmErrorTag;
    private boolean isVipJumping;
    private Activity_BookBrowser_TXT txtActivity;
    private AbsWindow autoScrollWindow;
    private AbsWindow topWindow;
    private AbsWindow bottomWindow;
    private boolean isSingleBtnDialog;
    public LayoutCore layoutCore;
    public BookView bookView;
    public BookModel book;
    public String filePath;
    private boolean isLandscape;
    private int lastTouchY;
    private float brightnessValue;
    private boolean mIsPageReady;
    private Time time = new Time();
    public MotionEvent touchEvent = null;
    private int readMode = 1;
    private boolean isBuyingBook = false;
    private boolean needResumeDrm = false;
    private int drmFailChapterId = -1;
    boolean pendingFlag = false;

    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment reader) {
            fragmentRef = new WeakReference<>(reader);
        }

        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The reference is weak, so the fragment or its core may already be gone when the idea
            // list changes.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }

            // Only a change that touches the chapter being read forces a relayout and refresh.
            boolean contains = chapterIds.contains(fragmentRef.get().currentChapterId);
            if (contains) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class JsParamKey {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The reflective field lookup runs once and is cached. The method returns false only when
         * that lookup fails, and later calls return true without retrying.
         */
        static boolean loadVipState() {
            boolean result = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> lpClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = lpClass.getField("buttonBrightness");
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
         * Does nothing if the field was never resolved, so callers must run loadVipState first for
         * it to take effect.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class CancelExitListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object arg) {
            // The fail code is recorded before the activity finishes.
            finishWithFailCode(2);
            getActivity().finish();
        }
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
                    if (AdUtil.isLoadAd(adView, chapterId, pageIndex, isChapterLastPage, isNextFlip, getBookId())) {
                        AdUtil.loadAd(adView, chapterId, pageIndex, isChapterLastPage, isNextFlip, getBookId(),
                                getBookName());
                    }
                    // 广告是否替换当前页面
                    if (AdUtil.isShowAdInsert(adView, chapterId, pageIndex, isChapterLastPage, isNextFlip,
                            getBookId())) {
                        result = AdUtil.getAdInsertHtml(adView);
                    }
                }
            }
        }
        return result;
    }

    public void reloadChapterHtml(int cid) {
        // Fee pages are reloaded only while the book is not loaded; a loaded book returns at once.
        if (book.isLoaded()) {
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
                            book.getCurrentChapter()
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

    private void notifyChapterDownloadFinish(int bookId, int chapterId, boolean needErrorInfo) {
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
                        if (!BookBrowserFragment.this.isOpenSucceeded) {
                            BookBrowserFragment.this.reopenBook();
                        } else if (BookBrowserFragment.this.book != null
                                && BookBrowserFragment.this.book.getBookInfo() != null) {
                            BookBrowserFragment.this.openBookWithDrmToken(
                                    BookBrowserFragment.this.book.getBookInfo().mBookID, resultInfo.chapterId, true);
                        } else {
                            BookBrowserFragment.this.drmErrorTag = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            BookBrowserFragment.this.notifyChapterDownloadFinish(resultInfo.bookId,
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
                    .log("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + resultInfo.bookId + ",chapter="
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
                        eventMap.put("page_key", BookBrowserFragment.this.getBookId());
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
                            BookBrowserFragment.this.txtActivity.openBook(
                                    BookBrowserFragment.this.book.getBookInfo().mBookID,
                                    BookBrowserFragment.this.filePath);
                        }
                    } else if (event == 13) {
                        Map<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("page_type", "reading");
                        eventMap.put("page_key", BookBrowserFragment.this.getBookId());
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
                            eventMap.put("page_key", BookBrowserFragment.this.getBookId());
                            eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                            eventMap.put("cli_res_type", "buy");
                            eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                            eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(eventMap, true, null);
                            // When Device.d() returns -1 the purchase is not attempted and the
                            // reader exits with fail code 10.
                            if (Device.d() == -1) {
                                BookBrowserFragment.this.finishWithFailCode(10);
                                if (!BookBrowserFragment.this.isCloudBook()
                                        || !BookBrowserFragment.this.isOpenSucceeded) {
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
                                            new ChapPackDownloader.DownloadCancelListener() {
                                        @Override
                                        public void onCancel(Object param) {
                                            // Cancelling the order download closes the reader only
                                            // if the book never opened.
                                            super.onCancel(param);
                                            if (!BookBrowserFragment.this.isOpenSucceeded) {
                                                BookBrowserFragment.this.finish();
                                            }
                                        }
                                    }, null);
                                    ChapFeeTracer.getInstance()
                                            .log("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + resultInfo.bookId
                                            + ",chapter=" + resultInfo.chapterId);
                                    ChapPackDownloader.getInstance().download(resultInfo.bookId,
                                            resultInfo.chapterId, null, false);
                                } else {
                                    BookBrowserFragment.this.isBuyingBook = true;
                                    if (BookBrowserFragment.this.book != null
                                            && BookBrowserFragment.this.book.getBookInfo() != null) {
                                        String strUrl = "iReaderEpub://book?bookid="
                                                + BookBrowserFragment.this.book.getBookInfo().mBookID;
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
                                eventMap.put("page_key", BookBrowserFragment.this.getBookId());
                                eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                                eventMap.put("cli_res_type", "know");
                                eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(eventMap, true, null);
                            } else {
                                Map<String, String> eventMap = new ArrayMap<>();
                                eventMap.put("page_type", "reading");
                                eventMap.put("page_key", BookBrowserFragment.this.getBookId());
                                eventMap.put("page_name", BookBrowserFragment.this.getBookName());
                                eventMap.put("cli_res_type", "cancel");
                                eventMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                eventMap.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(eventMap, true, null);
                            }
                            if (!BookBrowserFragment.this.isCloudBook() || !BookBrowserFragment.this.isOpenSucceeded) {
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
                } else if (!isOpenSucceeded && !book.getBookInfo().isMagazine()) {
                    APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.chapter_order_not_free_tips));
                    finish();
                    return;
                }
                // The exposure event is sent only when the dialog is actually shown.
                Map<String, String> eventMap = new ArrayMap<>();
                eventMap.put("page_type", "reading");
                eventMap.put("page_key", getBookId());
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
            if (!isOpenSucceeded) {
                onBookOpened(drmFailChapterId);
            } else {
                ChapFeeTracer.getInstance().reset();
                ChapFeeTracer.getInstance().log("chapFee,resumeDrm,bookId=" + getBookIntId() + ",chapter="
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
        if (book == null || book.getBookInfo() == null) {
            return;
        }

        IdeaDialog.open(b, String.valueOf(book.getBookInfo().mBookID), book.getBookInfo().mName);
    }
}
