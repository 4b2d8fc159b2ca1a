package com.torbedor.iReader.read.ui;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsCallback;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowListener;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import epub.task.ChapPackDownloader;
import epub.task.ChapPackTaskManager;
import feetrace.ChapFeeTracer;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static boolean sEnabled = false;

    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean purge, ArrayList<Integer> chapIds) {
            // The listener holds the fragment weakly so the idea manager cannot keep a destroyed
            // fragment alive; every use re-checks get() and layoutCore.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // Config is re-applied and a refresh scheduled only when the chapter on screen is
                // among the changed ids; chapIds must not be null.
                if (chapIds.contains(fragmentRef.get().currentChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }
    }

    class CancelExitListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object e) {
            // Reports failure code 2 before finishing the activity, so the result is set while the
            // activity is still live.
            finishWithFailCode(2);
            getActivity().finish();
        }
    }

    class BundleKeys {
        final static String callbackKey = "callback";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";
        final static String dataKey = "data";
    }

    /**
     * The ad proxy is created once and reused; each ad slot is checked and attached separately, so
     * any of them may be absent.
     */
    private void initAdViews() {
        if (mAdProxy == null) {
            mAdProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        if (AdUtil.isShowAd(mAdProxy, "PAGES")) {
            adView = mAdProxy.getAdView(getActivity(), getHandler(), "PAGES");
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
        if (AdUtil.isShowAd(mAdProxy, "READEND")) {
            mBannerAd = mAdProxy.getAdView(getActivity(), getHandler(), "READEND");
            if (mBannerAd != null) {
                // The read-end ad fills its container in both directions, unlike the page ad.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                mReadEndAdContainer.removeAllViews();
                mReadEndAdContainer.addView((View) mBannerAd, params);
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
        if (AdUtil.isShowAd(mAdProxy, "CHAPTEREND")) {
            mChapterEndAd = mAdProxy.getAdView(getActivity(), getHandler(), "CHAPTEREND");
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
            if (!TextUtils.isEmpty(mAdSource)) {
                request.putString("adSource", mAdSource);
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
                ChapFeeTracer.getInstance().begin();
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
                    public void onUpdate(ObservableTask observable, boolean isSuccess, Object result) {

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
                                ChapFeeTracer.getInstance().begin();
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
                isImmersiveMode() &&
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
        if (null != galleryManager && galleryManager.onKeyDown(keyCode, event)) {
            return true;
        }
        if (null != mNavigationCallback && mNavigationCallback.onKeyDown(keyCode, event)) {
            return true;
        }
        if (null != bookPresenter && bookPresenter.onKeyDown(keyCode, event)) {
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
        if (null != bookPresenter && bookPresenter.onKeyUp(keyCode, event)) {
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
            brightnessLevel = ev.getY();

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

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection and caches the field.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean loadVipState() {
            // Returns true when the field is already cached; false only when lookup fails, leaving
            // the field null.
            boolean found = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = cls.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    found = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    found = false;
                }
            }
            return found;
        }

        /**
         * Does nothing until loadVipState has found the field; reflection errors are logged and
         * ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams param, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(param, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean sReadFlag = false;
    public String bookType = "";

    private int readMode = 1;

    private int currentChapterId = -1;

    private int lastChapterId = -1;

    private int mPendingChapterIndex = -1;

    private boolean isChapFeeRetry = false;

    private int mLastLaunchedId = -1;

    private void fetchCircleInfo() {
        SPHelper spHelper = SPHelper.getInstance();
        // The timestamp key is per book id and defaults to 0, so a book never fetched before
        // always passes the 12-hour check.
        long updateTime = spHelper.getLong("circle_update_time" + book.getBookItem().mBookID, 0);
        final long nowTime = System.currentTimeMillis();
        // refresh at most every 12 hours
        if ((nowTime - updateTime) > 43200000L) {
            HttpChannel channel = new HttpChannel();
            channel.setListener(new HttpEventListener() {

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

    public LayoutCore layoutCore;

    public ConfigChanger configChanger;

    public BookModel book;

    private BookCityHelper mBookCityHelper;

    public String bookPath;

    private long startTime;

    private long endTime;

    private FrameLayout adContainer;
    private IAdView adView;
    private IAdView mBannerAd; // READEND 广告
    private IAdView mChapterEndAd;
    private FrameLayout mReadEndAdContainer;
    private String mAdSource;
    private AdProxy mAdProxy;

    private Time time = new Time();

    public boolean isBookOpened;

    public BookView bookView;

    private boolean isOnlineReading;

    boolean isFromDrm = false;
    private boolean mIsDisplayingAd;

    private boolean isViewCreated;
    private boolean isRestarting;
    private String mOpenSource;
    private String mOpenPosition;
    private String bookId;
    private boolean isNightChanged;
    private boolean isLayoutReady;
    private HighLighter highLighter;
    private TtsController ttsController;
    private ReadMenuHelper readMenuHelper;
    private GalleryManager galleryManager;
    private boolean hasChapterLoaded;
    private int mMenuType;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow mCurrentWindow;
    private boolean isMenuShowing;
    private IdeaManager ideaManager;
    private boolean ideaEnabled;
    private IdeaDialog ideaDialog;
    private Relation mRelation;
    private ChapterChangeListener actionObserver;
    private boolean mNeedRefresh;
    private View.OnKeyListener keyListener;
    private BookKeyHandler bookPresenter;
    private NavigationCallback mNavigationCallback;
    private ChapterNavigator chapterNavigator;
    private ViewHighLight viewHighLight;
    private LayoutInflater inflater;
    private GuideHelper guideHelper;
    private boolean bookReady;
    private String chapterToken;
    private CommonWindow webWindow;
    private WindowWebView webView;
    private float brightnessLevel;
    private Activity_BookBrowser_TXT activity;
    private View mContentView;
    private AbsWindow mPendingWindow;
    private ReadTask bookTask;
    private int mLayoutType;
    private boolean isChapPackShown;
    private boolean isReadEnd = false;

}
