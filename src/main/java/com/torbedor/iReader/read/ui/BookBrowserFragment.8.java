package com.torbedor.iReader.read.ui;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import audiobook.RelationPlayer;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.KeyValueDb;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.SerialNotifyUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import danmu.bean.DanMuItem;
import ideadb.PercentIdeaDao;
import notesync.HighLightKeyUtil;
import notesync.NoteSyncManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;
    private long startTime;
    public boolean isBookOpened;
    public String bookType = "";
    public static boolean sEnabled;
    public static final String DICT_DIR = "dict";
    private boolean isPaused;
    public static boolean sFlag = false;
    private boolean hasPendingLoad;
    private IdeaManager ideaManager;

    class BundleKeys {

        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";

    }

    /**
     * Holds the fragment weakly so that an idea manager outliving the fragment does not keep it
     * alive. Every access re-checks get(), because the fragment can be collected between calls.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean alter, ArrayList<Integer> ids) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;

            // The layout is reconfigured and refreshed only when the chapter currently on screen
            // is among the changed ids. The alter flag is not consulted.
            if (ids.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    private void handleDanMu(DanMuItem danMu) {
    }

    private ReadMenu_Bar readMenuBar;
    private Activity_BookBrowser_TXT activity;
    private TtsController ttsController;

    private Relation relation;
    private ReadMenuHelper readMenuHelper;
    private Searcher searcher;
    private Dialog mLoadingDialog;
    private HighLighter highLighter;
    private String bookId;
    private BookLinkHandler feeJumper;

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

    private boolean isFirstPage;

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
                hasPendingLoad = !hasPendingLoad;
                if (highLighter != null) {
                    highLighter.setNightMode(hasPendingLoad);
                }

                configChanger.enableNightMode(hasPendingLoad, book.getRenderMode());
                // 刷新阅读面板夜间模式按钮状态
                if (readMenuBar != null) readMenuBar.refreshWhenNightChanged();
                // 调整屏幕亮度
                activity.setBrightnessToConfig();
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", hasPendingLoad ? "1" : "0");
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
     * Reaches the buttonBrightness field of WindowManager.LayoutParams through reflection. The
     * field is cached after the first successful lookup.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached, and false when this lookup fails. A failed lookup
         * leaves the cache null, so the next call tries again.
         */
        static boolean loadVipState() {
            boolean ret = true;
            if (buttonBrightnessField == null) {
                try {
                    Class class1 = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = class1.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    ret = false;
                } catch (NoSuchFieldException noSuchfieldexception) {
                    noSuchfieldexception.printStackTrace();
                    ret = false;
                }
            }
            return ret;
        }

        static void setButtonBrightness(WindowManager.LayoutParams attr, float buttonBrightness) {
            // Without a cached field this does nothing. Reflection errors are printed and the
            // attributes are left unchanged.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(attr, buttonBrightness);
                } catch (IllegalArgumentException illegalargumentexception) {
                    illegalargumentexception.printStackTrace();
                } catch (IllegalAccessException illegalaccessexception) {
                    illegalaccessexception.printStackTrace();
                }
            }
        }
    }
}
