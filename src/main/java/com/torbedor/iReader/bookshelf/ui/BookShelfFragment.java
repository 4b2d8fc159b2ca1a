/*
 * Builds and runs the bookshelf screen. The screen is a grid of books under a scrolling head with
 * banners and a toolbar, plus an edit mode, folder overlays, a move-to-folder panel, a bottom ad
 * slot and a tap-to-refresh tip. Handler messages arrive through handleMessage, which refreshes
 * the adapter, opens books, reports download and update results or toggles the ad; UI listeners
 * call the same helpers. The edit mode is kept both in shelfMode and in the ShelfManager
 * singleton, which also holds the edit selection, and the two are always set together. Overlays
 * are built lazily, added to the activity's content or decor view, and released once their
 * slide-out animation ends. onCreate must run before onCreateView, because onCreateView reads the
 * signHelper that onCreate sets up.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anim.AnimHelper;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStateHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfItem;
import com.torbedor.iReader.bookshelf.manager.BookShelfHelper;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailHelper;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.CloudBookManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.ReadChapterManager;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.ShelfSignCallback;
import com.torbedor.iReader.sign.SignHelper;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfBannerPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.uploadicon.UploadIconManager;
import com.torbedor.iReader.voice.media.VoiceManager;
import com.torbedor.iReader.voice.media.VoiceStateListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import epub.task.ChapPackDownloader;
import listenplayer.ListenPlayerManager;
import shelfinit.ShelfInitializer;
import shelflistener.BookShelfHost;
import shelflistener.FolderNotifyListener;
import shelflistener.ShelfNotifyListener;
import voiceanim.PlayVoiceDrawable;

/**
 * Registered as SignHelper's callback in onCreate; the presenter is built in the constructor, so
 * mPresenter already exists when onCreateView hands it to the head layout.
 */
public class BookShelfFragment extends BaseFragment<BookShelfBannerPresenter> implements ShelfSignCallback {

    // 书架的主view
    private FrameLayout rootLayout;
    //书架的ToolBar
    private ZYToolbar toolbar;

    /**
     * The head with the banners and the sign area; initHeadBanner makes it the contentView that
     * the grid's scroll listener moves up.
     */
    private ViewHeadLayout headLayout;
    /**
     * The move-to-folder panel, inflated once by ensureFolderOnlyLayout and added to the
     * activity's content view the first time showFolderOnlyGrid runs.
     */
    private BookShelfFrameLayout shelfFrame;
    // 选中的文字
    private TextView hintText;
    /**
     * A full-size dim ImageView over rootLayout, created by ensureBlurView and shown only while a
     * folder overlay or the move panel is open.
     */
    private ImageView shelfImage;
    /**
     * The refresh tip that onTabClick adds to the toolbar; it is null whenever the tip is not
     * attached, so a later tap inflates a fresh one.
     */
    private View emptyView;
    private View bottomBarView;
    /**
     * The move panel's top bar; a tap on it reaches topBarClickListener and closes the panel.
     */
    private RelativeLayout bottomLayout;
    /**
     * The result line inside the refresh tip, which fades in once the update count arrives.
     */
    private TextView countText;

    //主要的GridShelf
    private ViewGridBookShelf gridShelf;
    /**
     * Pages through the folders, one page per entry of classNameList; each page's view carries its
     * position as its id, which is how getCurrentFolderGrid finds it.
     */
    private FolderViewPager folderPager;
    /**
     * Created by ensureOpenBookView on message 1111115 and dropped again by releaseOpenBookView.
     */
    private OpenBookView openBookView; // 打开书籍动画view
    //ToolBar下面的box
    private ViewShelfHeadParent shelfHeadParent;
    /**
     * The folder overlay; it is null until createFolderView runs, and a folder counts as open only
     * while it is VISIBLE (isFolderShown).
     */
    private BookShelfFrameLayout dragFrame;
    /**
     * The shelf item last delivered by message 1111115; its path decides where the open animation
     * starts.
     */
    private ShelfItem dragHolder;
    /**
     * Kept across initFolderPager calls; later calls only replace its class names.
     */
    FolderPagerAdapter folderPagerAdapter;
    private android.view.MenuItem searchMenuItem;
    /**
     * Shows today's reading time next to the toolbar; it is hidden while the refresh tip is up and
     * fades back in when the tip goes.
     */
    private ReadTimeLayout readTimeLayout;
    /**
     * Created in loadShelfAd; messages 200001 and 200002 ask it again whether the SHELF slot may
     * show an ad.
     */
    private AdProxy adProxy;
    /**
     * Set only when the proxy provides a view for SHELF; onResume and onPause forward lifecycle
     * bundles to it.
     */
    private IAdView adView;
    /**
     * Holds adView at the bottom of rootLayout; it stays in the tree when hidden, so
     * showAdContainer can bring it back.
     */
    private FrameLayout adContainer;
    /**
     * The shared SignHelper; onCreateView asks it whether to expand the head guide, and onResume
     * refreshes it.
     */
    private SignHelper signHelper;

    /**
     * The open animation's start point in window pixels; a new Point is made for each qualifying
     * 1111115 message.
     */
    private Point firstPoint;
    /**
     * The toolbar height; on a transparent status bar, onCreateView adds the status bar height
     * after the head layout has been sized.
     */
    private int toolbarHeight;
    /**
     * The height of both edit bars and of the folder title; the scroll listener also uses it as
     * the unit of toolbar travel.
     */
    private int editBarHeight;
    /**
     * The sign area's height, part of the head height and of the grid's base top padding.
     */
    private int signLayoutHeight;

    /**
     * The add-folder dialog; while it shows, isFolderDialogShown blocks a second dialog and blocks
     * renaming.
     */
    protected ZYDialog dialog, secondaryDialog;
    /**
     * Created in onCreate; messages 201 and 208 open its dialog, and 202 and 207 dismiss it.
     */
    private ProgressDialogHelper progressDialogHelper;
    /**
     * Set by openFolder, refreshFolderView, initFolderPager and a committed rename; it names the
     * class that deleteEmptyFolder checks.
     */
    private String currentClassName; // 当前显示的文件夹的className
    /**
     * Taken from the host activity in onAttach, which assumes the host is an ActivityBase.
     */
    protected WindowControl windowControl;

    /**
     * The duration in ms for the folder overlay and the move panel; the edit bars use the shorter
     * animDuration.
     */
    private long animDurationLong = 250L;
    private long animDuration = 150L;

    private static final Object sLock = new Object();

    /**
     * Computed once when the class loads, from the app context; settleHeadScroll uses it both as
     * the snap threshold and as the step size.
     */
    private static final int sPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int sPaddingMedium = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int sFooterHeight = Util.dipToPixel2(APP.getAppContext(), 52);
    private static final int sPaddingTiny = Util.dipToPixel2(APP.getAppContext(), 5);
    /**
     * Static, so listeners registered through addPluginLongClickListener are shared by every
     * instance of this fragment; as a HashSet it holds each listener once.
     */
    private static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners = new HashSet<PluginRely.IPluginShelfLongClickListener>();

    /**
     * A null listener is ignored; each registered listener is told about every long press that
     * starts edit mode.
     */
    public static void addPluginLongClickListener(PluginRely.IPluginShelfLongClickListener listener) {
        if (listener != null) {
            pluginLongClickListeners.add(listener);
        }
    }

    /**
     * 书架状态
     */
    public enum ShelfMode {
        /**
         * The browsing mode; book taps open books and a long press switches to Edit_Normal.
         */
        Normal,
        /**
         * Set by a long press; folder grids show their check state only in this mode
         * (refreshFolderView, showFolderLayout).
         */
        Edit_Normal,
        /**
         * refreshEditState treats it as an edit mode, like Edit_Normal, and shows the select-all
         * control for it.
         */
        Eidt_Drag
    }

    /**
     * 书架状态
     */
    public ShelfMode shelfMode = ShelfMode.Normal;

    /**
     * 选中的书籍
     */
    private BookItemHolder selectedHolder = null;

    /**
     * 是否引导过
     */
    private boolean guideShown;


    /**
     * True from the moment the head is pulled down until settleHeadScroll brings it back to zero.
     */
    private boolean isHeadGuiding = false;
    private boolean isAllSelected = false;
    /**
     * Set when a tab tap starts a refresh; while it is set, further taps only scroll to the top.
     * The end of the tip's fade-in clears it, and so does onPause.
     */
    private boolean isNeedRefresh = false;

    /**
     * Built the first time the scroll guide is due, then reused.
     */
    private GuideHelper guideHelper;
    /**
     * Added to VoiceManager in onCreate and removed in onDestroy.
     */
    private VoiceStateListener playerListener;
    /**
     * The panel inside shelfFrame that slides up from the bottom; its top margin follows
     * multi-window mode.
     */
    private RelativeLayout editBar2;
    //GridShelf的Adapter
    private ShelfGridAdapter mShelfAdapter;
    /**
     * The top edit bar holding titleBar; it is null outside edit mode once it has been released.
     */
    private LinearLayout bottomBar2;

    /**
     * Built by showBookDetail only when exactly one book is selected; onResume may rebuild the
     * dialog.
     */
    private BookDetailHelper bookDetailHelper = null;

    private Dialog bookDetailDialog = null;

    /**
     * The bottom action bar for edit mode; it is added to the activity's content view, and
     * refreshSelectionState does nothing while it is null.
     */
    private BottomRelativeLayout bottomBar;
    // 动画延迟
    private int animationDelay = 0;
    // 标题全选
    private TextView mSelectAllView;
    /**
     * The rename row; while it is VISIBLE a rename is in progress, and endFolderRename checks
     * exactly that.
     */
    private LinearLayout dragBar;
    private TextView bottomButton;
    private View mBottomView;
    /**
     * The folder title's selected-count text; it is hidden in Normal mode.
     */
    private TextView folderNameView;

    /**
     * Cleared in onResume and in releaseOpenBookView.
     */
    private boolean animating = false;
    // true while a bar hide animation is running
    private boolean headVisibleFlag = false;

    // 书架上面的conetntview
    private View contentView;

    /**
     * The playing-voice drawable handed in by setPlayVoiceDrawable; it is started in onResume,
     * stopped in onPause, and dropped when the play state changes.
     */
    private PlayVoiceDrawable shelfBanner;

    private BookShelfMenuHelper menuHelper;
    /**
     * The loading part of the refresh tip; it fades out before countText fades in.
     */
    private View tipAnimView;
    private TextView naviText;
    /**
     * The top edit bar's title with select-all on the left and done on the right; it is nulled
     * together with bottomBar2.
     */
    private TitleBar titleBar;
    private PlayTrendsView playTrendsView;
    /**
     * Set only when the host activity implements BookShelfHost; the folder overlay then goes into
     * its container instead of the decor view.
     */
    private BookShelfHost folderDelegate;

    /**
     * Limited to 10 characters while a rename is active; done on the keyboard commits the new
     * name.
     */
    private EditText searchEdit; // 分类重命名输入框
    /**
     * Tapping it starts a rename; initFolderPager and page changes set its text.
     */
    private TextView countView; // 分类名字
    private TextView infoTextView;
    /**
     * The clear button of the rename field; searchTextWatcher shows it only while the field holds
     * text.
     */
    private View clearSearchView;
    /**
     * The dim footer of the folder overlay, looked up in initFolderPager; showFolderLayout needs
     * it to be set.
     */
    private View editFooterView;
    private View maskView;
    private String openFailMessage;
    private TextView folderTipView;
    private View groupView;
    /**
     * Filled from the database in initFolderPager; an index in this list is the pager page, and
     * the entry is the class name.
     */
    private ArrayList<String> classNameList; // 分类列表
    /**
     * True while the folder overlay slides out in finishDragToFolder.
     */
    private boolean isDragging;
    /**
     * True during the move panel's slide-out; while it is set, showFolderView will not open the
     * add-folder dialog.
     */
    private boolean isMenuOpened;
    /**
     * Reset to false whenever the move panel opens; showFolderView's dialog check also requires it
     * to be false.
     */
    private boolean isBusy;
    /**
     * The folder overlay's bottom panel that slides in and out; while a rename is active, a tap on
     * it commits the name.
     */
    private LinearLayout editBar;
    /**
     * The empty-shelf tip, inflated once; it is removed and nulled whenever the shelf has books.
     */
    private LinearLayout emptyLayout;

    private ArrayList<MenuItem> mSortMenuItems = null;

    /**
     * The presenter is set here, before any view exists, because onCreateView uses mPresenter as
     * the banner click listener and as the source of banners.
     */
    public BookShelfFragment() {
        BookShelfBannerPresenter presenter = new BookShelfBannerPresenter(this);
        setPresenter(presenter);
    }

    /**
     * Routes handler messages by their what code. Several cases pair a small code with a large one
     * that runs the same branch. A handled code returns true without reaching the superclass; an
     * unknown code falls to default and the superclass gets it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Stays true for every listed case, including the cases that do nothing, so those codes
        // never reach super.handleMessage.
        boolean ret = true;
        switch (msg.what) {
            // Message 25: refresh the shelf, scroll the head back to the top and leave edit mode,
            // then scroll the grid up.
            case 25:
                scrollToTopAndRefresh();
                break;
            // Message 116 carries the update count as msg.obj.
            case 116:
                showUpdateCountResult(msg);
                break;
            // Messages 121 and 920021 carry a DOWNLOAD_INFO under "downloadInfo"; its filePathName
            // is the book whose entry is refreshed.
            case 121:
            case 920021: {
                Bundle data = msg.getData();
                DOWNLOAD_INFO downinfo = (DOWNLOAD_INFO) data
                        .getSerializable("downloadInfo");
                String mBook = downinfo.filePathName;
                markNewChapter(mBook, false);
            }
            break;
            // Messages 122 and 920022: a download finished; msg.obj is the book's path.
            case 122:
            case 920022: {
                onBookDownloadDone(msg);
            }
            break;
            // msg.obj is a file path; the toast shows its name without the extension.
            case 123:
            case 920026: {
                String msgInfo = (String) msg.obj;
                String bookTitle = FILE.getNameNoPostfix(msgInfo);
                APP.showToast(bookTitle + getResources().getString(R.string.download_complete));
            }
            break;
            // The manager reloads first, so the adapter refresh that follows sees the reloaded
            // data.
            case 124:
            case 920024: {
                BookShelfManager.getInstance().reload();
                refreshAdapter();
            }
            break;
            // 书架批量删除
            case 201: {
                // Message 201 is queued by deleteSelectedBooks before the deletion runs, so the
                // progress dialog comes up when the handler processes it.
                String deleteInfo = APP.getString(R.string.tip_bookshelf_removeAll_book);
                showProgressDialog(deleteInfo, null);
            }
            break;
            // Message 202 ends a deletion: edit mode is left first, then the progress dialog goes.
            case 202: {
                applyShelfMode(ShelfMode.Normal, null, null);
                progressDialogHelper.dismissDialog();
            }
            break;
            // Message 203 comes from a book tap in Normal mode; selectedHolder is already set.
            case 203:
                openBookAfterPluginCheck();
                break;
            // These codes are consumed with no action, so the superclass never sees them.
            case 204:
            case 3003:
            case 910030:
                break;
            // Message 207 refreshes the shelf and closes the progress dialog that message 208
            // opened.
            case 207:
                refreshShelf();
                progressDialogHelper.dismissDialog();
                break;
            // msg.obj is the text shown in the progress dialog.
            case 208: {
                String msgdesc = (String) msg.obj;
                showProgressDialog(msgdesc, null);
            }
            break;
            // Message 3002 only refreshes the shelf; message 3004 below does the same.
            case 3002: {
                refreshShelf();
            }
            break;
            case 3004: {
                refreshShelf();
            }
            break;
            // The open folder reloads before the shelf refresh; the check on dragFrame keeps a
            // hidden overlay from being reloaded.
            case 8005: {
                if (dragFrame != null && dragFrame.isShown()) {
                    loadFolderBooks(currentClassName, true);
                }
                refreshShelf();
            }
            break;
            // Message 10010 does the same as 8005: reload the open folder, then refresh the shelf.
            case 10010: {
                if (dragFrame != null && dragFrame.isShown()) {
                    loadFolderBooks(currentClassName, true);
                }
                refreshShelf();
            }
            break;
            // After the toast there is no break, so the case runs on into the refresh of 10110 to
            // 10112.
            case 920006: {
                APP.showToast(getString(R.string.add_bookshelf_succ));
            }
            case 10110:
            case 10111:
            case 10112:
                refreshShelf();
                break;
            // One step of the head settle; settleHeadScroll posts this message again every 10 ms
            // until the head is back.
            case 70100:
                settleHeadScroll();
                break;

            // 展示广告
            case 200001: {
                // Message 200001: a Bundle in msg.obj names the slot under position_id. The match
                // ignores case, and the ad is shown only when the proxy also agrees for SHELF.
                Bundle msgObj = (Bundle) msg.obj;
                String adShowPositionId = msgObj.getString("position_id");
                if (adShowPositionId.toUpperCase().equals("SHELF")) {
                    Bundle b = new Bundle();
                    b.putString("position_id", "SHELF");
                    if (adProxy.isShowAd(b)) {
                        showShelfAd();
                    }
                }
            }
            break;
            // 广告源无效
            case 200002:
                // Message 200002: when the SHELF slot reports adSourceValid as false, the ad area
                // is hidden and the grid's bottom margin goes away. A message that arrives before
                // the view exists is ignored.
                if (shelfHeadParent != null) {
                    Bundle adFailMsgObj = (Bundle) msg.obj;
                    String adFailPositionId = adFailMsgObj.getString("position_id"); // 获取广告位id
                    if (adFailPositionId.toUpperCase().equals("SHELF")) {
                        boolean result = adFailMsgObj.getBoolean("adSourceValid"); // 获取广告状态
                        if (!result) {
                            onShelfAdInvalid();
                        }
                    }
                }
                break;
            // Message 920045 clears and releases the open-book view.
            case 920045:
                endBookExitAnim(true, false);
                break;
            // Message 1111113 runs the update check with this fragment.
            case 1111113: {
                SoftUpdateManager.checkUpdate(this);
            }
            break;
            // Message 1111115 carries the shelf item that sets the open animation's start point.
            case 1111115: {
                handleBookShelfInfo(msg);
            }
            break;

            // An unknown code leaves ret false, so the return below passes it on to the
            // superclass.
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }


    /**
     * 回到列表顶部并刷新
     */
    private void scrollToTopAndRefresh() {
        // Refreshes the shelf and scrolls the head back before the delayed grid scroll.
        refreshShelf();
        resetShelfView(true, null);
        // The smooth scroll waits 300 ms, after the refresh and the exit from edit mode have
        // started.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridShelf.smoothScrollToPosition(0);
            }
        }, 300L);
    }

    /**
     * Brings a pulled-down head (negative scrollY) back in steps of sPaddingSmall every 10 ms. For
     * example, with an 8 px step, -20 goes to -12 and then -4, which is within the threshold, so
     * the head snaps to 0, guide mode ends and the guide is stored as done. A head at 0 or above
     * is left alone.
     */
    private void settleHeadScroll() {
        int scrolly = shelfHeadParent.getScrollY();
        if (scrolly < 0) {
            // Once the head is within one step of the top, it snaps to exactly 0 instead of
            // overshooting.
            if (scrolly >= -sPaddingSmall) {
                shelfHeadParent.scrollTo(0, 0);
                isHeadGuiding = false;
                shelfHeadParent.setGuideMode(false);
                // 记录：下拉引导完成
                SPHelper.getInstance().setBoolean("guideHeadRecommend", true);
            } else {
                // 逐步回滚头部，直到回到顶部
                shelfHeadParent.scrollBy(0, sPaddingSmall);
                // The next step is queued; headParentListener checks hasMessages(70100), so only
                // one such chain runs at a time.
                getHandler().sendEmptyMessageDelayed(70100, 10);
            }
        }
    }


    /**
     * 检查是否安装了所需插件，没有安装时给出提示，否则打开书籍
     */
    private void openBookAfterPluginCheck() {
        // File type 12 needs the plugin named pluginwebdiff_pdf and office files need
        // plugin_office; when one is not installed the user gets a prompt. Otherwise the book
        // opens with the transition animation. If selectedHolder is null, launchBook returns
        // without doing anything.
        if (selectedHolder != null && selectedHolder.fileType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
            CaptureLauncher.promptPdfPlugin();
        } else if (selectedHolder != null && FileItem.isOffice(selectedHolder.fileType)
                && !PluginFactory.createPlugin("plugin_office").isInstall(0, false)) {
            CaptureLauncher.promptOfficePlugin();
        } else {
            launchBook(true, false);
        }
    }

    /**
     * 书籍下载完成，刷新书架
     */
    private void onBookDownloadDone(Message msg) {
        // A cloud download tracked under a temporary path is finished first, before the shelf is
        // refreshed.
        if (msg.getData() != null) {
            String cloudTmpPath = msg.getData().getString("cloudBookPathTmp");
            if (cloudTmpPath != null) {
                Download download = CloudBookManager.getInstance().getDownload(cloudTmpPath);
                if (download != null) {
                    download.finish();
                }
            }
        }

        String bookFilePath = (String) msg.obj;
        // The shelf is refreshed only when the reported path is an existing file. When a
        // folder is open, its contents are reloaded too, so both views stay in step.
        if (StringUtil.isExistingFile(bookFilePath)) {
            refreshAdapter();
            if (isFolderShown()) {
                loadFolderBooks(currentClassName, true);
            }
        }
    }

    /**
     * 更新书籍列表结束,显示结果
     */
    private void showUpdateCountResult(Message msg) {
        // The count is read only when msg.obj is an Integer; anything else counts as 0, which
        // shows the no-update text.
        int count = 0;
        if (msg.obj instanceof Integer) {
            count = (Integer) msg.obj;
        }
        // A final copy, because the nested animation listener and runnable read it.
        final int countTemp = count;
        // No refresh tip attached: nothing to animate, so a positive count just refreshes the
        // shelf quietly.
        if (emptyView == null || emptyView.getParent() == null) {
            // 没有显示刷新提示时，有更新结果则刷新书架
            if (count > 0) {
                refreshAdapter();
            }
            return;
        }
        // The loading part fades out for 300 ms, then the result text slides in from the right and
        // fades in at the same time.
        Animation a1 = new AlphaAnimation(1.f, 0.0f);
        a1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The switch to the result text runs as a handler post after the fade-out ends.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The tip is checked again because onPause may have detached it while the
                        // fade-out ran.
                        if (emptyView != null && emptyView.getParent() != null) {
                            tipAnimView.clearAnimation();
                            tipAnimView.setVisibility(View.GONE);
                            countText.setVisibility(View.VISIBLE);

                            AnimationSet as = new AnimationSet(false);
                            // Starts 60 dp to the right and slides to its place.
                            Animation a1 = new TranslateAnimation(Util.dipToPixel(getContext(), 60), 0, 0, 0);
                            as.addAnimation(a1);
                            Animation aa1 = new AlphaAnimation(0.0f, 1.0f);
                            as.addAnimation(aa1);
                            as.setDuration(300);
                            countText.startAnimation(as);
                            // For example, a count of 3 shows "3" followed by the
                            // count_book_update text; 0 shows book_no_update.
                            if (countTemp > 0) {
                                countText.setText(countTemp + APP.getString(R.string.count_book_update));
                            } else {
                                countText.setText(APP.getString(R.string.book_no_update));
                            }
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a1.setDuration(300);

        tipAnimView.startAnimation(a1);

        // The tip is removed 2 s after the result starts; onPause cancels this runnable.
        getHandler().postDelayed(hideRefreshRunnable, 2000);
    }


    /**
     * 书架信息返回，计算打开书籍动画的起点
     */
    private void handleBookShelfInfo(Message msg) {
        // The item kept here is read again only inside this method.
        dragHolder = (ShelfItem) msg.obj;
        ensureOpenBookView();
        // 非时间排序,并且有该书籍时才设置书籍打开动画
        if (!BookSHUtil.isTimeSort() && dragHolder.kind == 1 && dragHolder.enabled && gridShelf != null && gridShelf.getChildCount() > 0) {
            // This block runs only when the shelf is not sorted by time, the item is of kind 1 and
            // enabled, and the grid has children. Every grid child is cast to BookImageView.
            firstPoint = new Point();
            // 判断书籍是否在书架上，在就显示打开效果
            boolean isInShelf = false;
            // Each visible cell whose first holder's bookPath equals the item's path sets the
            // start point; a later match overwrites an earlier one.
            for (int i = 0; i < gridShelf.getChildCount(); i++) {
                BookImageView mBookImageView = (BookImageView) gridShelf.getChildAt(i);
                if (mBookImageView.holders != null && mBookImageView.holders.get(0) != null && (dragHolder.filePath != null && dragHolder.filePath.equals(mBookImageView.holders.get(0).bookPath))) {
                    // The cell's on-screen book position, adjusted by getBookViewLocation.
                    int location[] = getBookViewLocation(mBookImageView);
                    firstPoint.x = location[0];
                    firstPoint.y = location[1];
                    openBookView.setFirstPoint(firstPoint);
                    isInShelf = true;
                }
            }
            // 不在书架上的话
            if (!isInShelf) {
                // 计算在书架上的位置
                // 获取比其比其大的bookPath
                String bigPath = DBAdapter.getInstance().compareOrderByBookId(dragHolder.filePath, ((BookImageView) gridShelf.getChildAt(0)).holders.get(0).bookPath);
                // The book is not visible, so the database compares it with the first visible
                // book. An empty result sets no start point, and openBookView keeps whatever it
                // had.
                if (!TextUtils.isEmpty(bigPath)) {
                    // If the result is the item's own path, the animation starts below the screen.
                    // For example, a height of 1920 and a hiddenOffset of 100 give y 2020;
                    // otherwise y is -100, above the top.
                    if (bigPath.equals(dragHolder.filePath)) {
                        firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.hiddenOffset;
                    } else {
                        firstPoint.y = -BookImageView.hiddenOffset;
                    }
                    // Horizontally centered: a width of 1080 and a bookWidth of 200 give x 440.
                    firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.bookWidth) / 2;

                    openBookView.setFirstPoint(firstPoint);
                }
            }
        }
    }

    // 刷新按钮
    private Runnable hideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The tip may already be gone, for example removed by onPause.
            if (emptyView == null || emptyView.getParent() == null) {
                return;
            }
            // The view is detached and nulled, so the next tab tap inflates a fresh tip.
            toolbar.removeView(emptyView);
            emptyView = null;
            // The reading-time view fades back in over 300 ms; only after that does the adapter
            // refresh and isNeedRefresh clear, so taps during the fade still cannot start a
            // refresh.
            if (readTimeLayout != null) {
                readTimeLayout.setVisibility(View.VISIBLE);
                Animation tranAnim = new AlphaAnimation(0, 1);
                tranAnim.setDuration(300);
                tranAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The post is made only when getHandler returns a handler.
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAdapter();
                                    isNeedRefresh = false;
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                readTimeLayout.startAnimation(tranAnim);
            }
        }
    };

    /**
     * A tab tap refreshes when the grid allows it and no refresh is pending; otherwise it scrolls
     * to the top. Both paths end in a click event whose act_type is refresh or top.
     */
    private void onTabClick() {
        Map<String, String> trackMap = new ArrayMap<>();
        trackMap.put("page_type", "tab_bar");
        trackMap.put("cli_res_type", "fn_tab");
        trackMap.put("cli_res_id", "0");

        if (gridShelf.canRefresh() && !isNeedRefresh) {
            // A network type of -1 gives a toast and returns before the click event is logged.
            if (Device.getNetType() == -1) {
                //无网络给予提示
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            // Set before the tip is added, so a second tap during the refresh takes the
            // scroll-to-top branch.
            isNeedRefresh = true;
            // The tip and its two parts are inflated only when no tip is kept; onPause and
            // hideRefreshRunnable null it.
            if (emptyView == null) {
                emptyView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                tipAnimView = emptyView.findViewById(R.id.bookshelf_refresh_load_container);
                countText = (TextView) emptyView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            // The tip starts in its loading state and takes the reading-time slot in the toolbar.
            if (emptyView.getParent() == null) {
                tipAnimView.setVisibility(View.VISIBLE);
                countText.setVisibility(View.GONE);
                readTimeLayout.setVisibility(View.GONE);
                toolbar.addView(emptyView);
            }

            // The chapter manager is marked as refreshing before the refresh is started.
            ReadChapterManager.getInstance().setRefreshing(true);
            ReadChapterManager.getInstance().refresh();
            // TAB BAR REFRESH
            trackMap.put("act_type", "refresh");
        } else {
            // Covers both a grid that cannot refresh and a refresh that is already pending.
            gridShelf.smoothScrollToPosition(0);
            // TAB BAR TOP
            trackMap.put("act_type", "top");
        }
        BEvent.clickEvent(trackMap, true, null);
    }

    /**
     * Turns a book cell's window position into the animation's start point. For example, y 500
     * with topOffset 10, bottomOffset 20 and a 60 px status bar gives 470; x 100 with leftOffset
     * 15 gives 115. The status bar is subtracted only when it is not transparent, and a null view
     * gives (0, 0).
     */
    private int[] getBookViewLocation(BookImageView mBookImageView) {
        int location[] = new int[2];
        if (mBookImageView != null) {
            mBookImageView.getLocationInWindow(location);
            int statusBarHeight = 0;
            if (!((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                statusBarHeight = Util.getStatusBarHeight();
            }
            location[1] = location[1] + BookImageView.topOffset + BookImageView.bottomOffset - statusBarHeight;
            location[0] = location[0] + BookImageView.leftOffset;
        }
        return location;
    }

    /**
     * Builds the view tree in a fixed order: root frame, head parent, ad, grid, head layout, then
     * toolbar. loadShelfAd needs the head parent's layout params, initHeadBanner needs gridShelf,
     * and toolbarHeight is enlarged for the status bar only after the head layout has been sized
     * from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOG.time("Fragmetn onCreateView");

        // The shared selection and mode are reset, so a rebuilt view always starts in Normal mode.
        ShelfManager.getInstance().reset();
        ShelfManager.getInstance().setShelfMode(ShelfMode.Normal);

        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(fl);

        shelfHeadParent = new ViewShelfHeadParent(getActivity());
        fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shelfHeadParent.setLayoutParams(fl);

        shelfHeadParent.setHeadChangedListener(headParentListener);
        shelfHeadParent.attachActivity(getActivity());

        // The params were set just above; loadShelfAd reads them back as MarginLayoutParams to
        // reserve room for the ad.
        rootLayout.addView(shelfHeadParent, fl);

        // Must run after the head parent has its params and before the grid exists; it may give
        // the head parent a bottom margin.
        loadShelfAd();

        // Creates the grid now; its scroll listener and theme views are attached in a post, once
        // the toolbar exists.
        initShelfViews();

        // Read as resources; the status bar height is added to toolbarHeight further down.
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        signLayoutHeight = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);
        // The head grows by the status bar height only in immersive mode.
        int statusHeight = 0;
        if (getIsImmersive()) {
            statusHeight = Util.getStatusBarHeight();
        }
        // The head height is the sign area plus the toolbar plus the default top padding plus the
        // status bar. For example, 100 + 56 + 8 + 24 gives 188 px; toolbarHeight does not yet
        // include the status bar here.
        headLayout = new ViewHeadLayout(getActivity());
        fl = new FrameLayout.LayoutParams(-1, signLayoutHeight + toolbarHeight
                + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding) + statusHeight);
        headLayout.setLayoutParams(fl);

        // The presenter handles banner taps.
        headLayout.setBannerItemClickListener(mPresenter);

        initHeadBanner();

        shelfHeadParent.addView(headLayout, fl);
        shelfHeadParent.setViewHeadLayout(headLayout);
        shelfHeadParent.setmGridBookShelf(gridShelf);

        // Transparent, with no navigation icon, so the head behind it shows through.
        toolbar = new ZYToolbar(getActivity());
        toolbar.setBackgroundColor(0);
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.menu_bookshelf_normal);
        // Menu taps go to handleActionBarItem, which only knows the search item.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                return handleActionBarItem(menuItem);
            }
        });

        // Kept as a field after the menu is inflated.
        searchMenuItem = toolbar.getMenu().findItem(R.id.actionbar_bookshelf_search);

        // With a transparent status bar, the toolbar frame, the toolbar top padding and the grid
        // top padding all grow by the status bar height so content sits below it. toolbarHeight is
        // used for the toolbar height further down.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            toolbarHeight += Util.getStatusBarHeight();

            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + Util.getStatusBarHeight(),
                    Util.dipToPixel2(20), toolbar.getPaddingBottom());
            gridShelf.setPaddingTop(gridShelf.getBaseTopPadding() + Util.getStatusBarHeight());
        }
        // Added as a custom view with a 20 dp left margin, in the slot that the refresh tip takes
        // over.
        readTimeLayout = new ReadTimeLayout(getActivity());
        Toolbar.LayoutParams lfParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lfParams.leftMargin = Util.dipToPixel2(20);
        toolbar.addCustomView(readTimeLayout, lfParams);
        // Integer division by 60, so a value of 150 shows as 2.
        readTimeLayout.setReadTimeText(Util.getTodayReadingTime() / 60);

        // The toolbar's frame uses toolbarHeight, which by now includes the status bar when that
        // is transparent.
        fl = new FrameLayout.LayoutParams(-1, toolbarHeight);
        rootLayout.addView(toolbar, fl);

        // Redraws the grid's children so they pick up the current theme.
        refreshDecoration();
        registerForContextMenu(gridShelf);
        showBookCityTip();
        BookNoteAdapter.setEnabled(true);


        // The head guide expands only when SignHelper asks for it and the shelf is in Normal mode;
        // otherwise the head starts at the top.
        if (signHelper.shouldGuide() && shelfMode == ShelfMode.Normal) {
            gridShelf.smoothScrollToPosition(0);
            shelfHeadParent.setGuideMode(true);
            shelfHeadParent.expandGuide();
        } else {
            shelfHeadParent.scrollTo(0, 0);
        }
        // Read once here; the scroll listener shows guide10 only while this is true.
        guideShown = GuideManager.isGuideShown("guide10");
        // From here on the app posts its shelf messages to this fragment's handler.
        initShelfExtras();
        initShelfStatus();

        LOG.time("Fragmetn onCreateView End");
        return rootLayout;
    }


    /**
     * Adds the SHELF ad at the bottom of rootLayout when AdUtil allows it. The head parent's
     * bottom margin reserves the ad's height, or 0 when the proxy says not to show the ad now.
     * BookShelfManager.adHeight always mirrors that margin.
     */
    private void loadShelfAd() {
        adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (AdUtil.isShowAd(adProxy, "SHELF")) {
            // These are the params set in onCreateView, so this method must run after that.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shelfHeadParent.getLayoutParams();
            if (params != null) {
                adView = adProxy.getAdView(getActivity(), getHandler(), "SHELF");
                if (adView != null) {
                    FrameLayout.LayoutParams layoutParams;
                    // The height of the ad area and of the bottom margin it needs.
                    int adBottomHeight = getResources().getDimensionPixelSize(R.dimen.ad_shelf_end_height);
                    adContainer = new FrameLayout(getActivity());
                    // The container keeps a default background behind the ad view.
                    adContainer.setBackgroundResource(R.drawable.ad_book_detail_default);
                    layoutParams = new FrameLayout.LayoutParams(-1, -1);
                    adContainer.addView((View) adView, layoutParams);

                    layoutParams = new FrameLayout.LayoutParams(-1, adBottomHeight);
                    layoutParams.gravity = Gravity.BOTTOM;

                    // Pinned to the bottom at the fixed ad height; the ad view fills it.
                    rootLayout.addView(adContainer, layoutParams);

                    // The ad view gets an empty extras Bundle before it starts loading.
                    Bundle data = new Bundle();
                    adView.setExtras(data);
                    adView.loadAd();

                    // Room is reserved first; if the proxy declines the SHELF slot, the margin
                    // goes back to 0 and the container is hidden but stays in the tree.
                    params.bottomMargin = adBottomHeight;
                    Bundle b = new Bundle();
                    b.putString("position_id", "SHELF");
                    if (!adProxy.isShowAd(b)) {
                        params.bottomMargin = 0;
                        adContainer.setVisibility(View.GONE);
                    }
                    // The margin that is finally chosen is also published as the manager's
                    // adHeight.
                    BookShelfManager.getInstance().adHeight = params.bottomMargin;
                    shelfHeadParent.setLayoutParams(params);
                }
            }
        }

    }

    /**
     * The callback for closing panels and leaving edit mode; only onFinish is called in this
     * class.
     */
    interface ShelfActionListener {
        void onStart2();

        void onFinish();
    }

    /**
     * A logged-in account with a session opens the account page; otherwise the login screen starts
     * with request code 28672 and a slide transition.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession()) {
                EntranceHelper.openUrl(BookShelfFragment.this.getActivity(), URL.appendURLParamNoSign(URL.URL_ONLINE_ACCOUNT + "&to=login"), "");
            } else {
                Intent intent = new Intent(BookShelfFragment.this.getActivity(), LoginActivity.class);
                intent.putExtra("LauncherBy", LauncherByType.Person);
                BookShelfFragment.this.startActivityForResult(intent, 28672);
                Util.overridePendingTransition(BookShelfFragment.this.getActivity(), R.anim.push_left_in, R.anim.options_panel_out);
            }
        }
    };

    /**
     * Routes a folder cell's check change to the fragment's own handler.
     */
    private ShelfAdapter.FolderItemSelectListener folderItemListener = new ShelfAdapter.FolderItemSelectListener() {
        @Override
        public void onFolderItemSelected(int position, boolean checkState) {
            BookShelfFragment.this.onFolderItemSelected(position, checkState);
        }
    };

    // 隐藏底部广告区域并去掉列表的底部边距
    private void hideAdContainer() {
        // Acts only on a visible container: hides it, sets adHeight to 0 and removes the grid's
        // bottom margin.
        if (adContainer != null && adContainer.getVisibility() != View.GONE) {
            adContainer.setVisibility(View.GONE);
            BookShelfManager.getInstance().adHeight = 0;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) shelfHeadParent.getLayoutParams();
            layoutParams.bottomMargin = 0;
            shelfHeadParent.setLayoutParams(layoutParams);
        }
    }

    // 为底部广告留出边距并显示广告区域
    private void showAdContainer() {
        // Acts only when no margin is reserved yet, so repeated show messages do not re-layout;
        // the margin comes back at the ad's dimension.
        if (shelfHeadParent != null && adContainer != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) shelfHeadParent.getLayoutParams();
            if (layoutParams != null && layoutParams.bottomMargin <= 0) {
                layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ad_shelf_end_height);
                BookShelfManager.getInstance().adHeight = layoutParams.bottomMargin;
                shelfHeadParent.setLayoutParams(layoutParams);
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the main grid and adds it to the head parent. numColumns -1 is GridView's auto-fit,
     * stretch mode 2 stretches the column width, and overscroll mode 2 is never. Item clicks, long
     * presses, change notices and the first-draw callback all route back to this fragment.
     */
    private void initGridShelf() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        gridShelf = new ViewGridBookShelf(getActivity());
        gridShelf.setLayoutParams(layoutParams);
        gridShelf.setCacheColorHint(0);
        gridShelf.setClipChildren(false);
        gridShelf.setClipToPadding(false);
        gridShelf.setColumnWidth(IreaderApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        gridShelf.setFadingEdgeLength(0);
        gridShelf.setHorizontalSpacing(IreaderApplication.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        gridShelf.setSelector(R.color.transparent);
        gridShelf.setNumColumns(-1);
        gridShelf.setStretchMode(2);
        gridShelf.setFastScrollEnabled(false);
        gridShelf.setOverScrollMode(2);
        gridShelf.setBookShelfFragment(this);
        gridShelf.setIdrawCompleteListener(gridListener);
        gridShelf.setOnBookItemClickListener(bookItemClickListener);
        gridShelf.setmILongClickListener(longClickListener);
        gridShelf.setScrollingCacheEnabled(false);
        gridShelf.setVerticalScrollBarEnabled(false);
        gridShelf.setHorizontalScrollBarEnabled(false);
        gridShelf.setHeadParent(shelfHeadParent);
        // The adapter is created once per view and kept in mShelfAdapter.
        mShelfAdapter = new ShelfGridAdapter(getActivity());
        gridShelf.setAdapter(mShelfAdapter);
        // A change notice from the grid asks for a full adapter refresh.
        gridShelf.setiNotifyListener(new ShelfNotifyListener() {
            @Override
            public void onNotify() {
                notifyShelfChanged(true);
            }
        });
        // Added to the head parent with match-parent params, so it scrolls beneath the head.
        shelfHeadParent.addView(gridShelf, layoutParams);
    }

    /**
     * A one-shot callback: it detaches itself after the first complete draw.
     */
    private ViewGridBookShelf.DrawCompleteListener gridListener = new ViewGridBookShelf.DrawCompleteListener() {
        @Override
        public void onDrawComplete() {
            gridShelf.setIdrawCompleteListener(null);
        }
    };

    /**
     * A folder-open request from a folder grid opens that class.
     */
    private FolderNotifyListener classSelectListener = new FolderNotifyListener() {

        @Override
        public void onFolderOpen(String className) {
            openFolder(className);
        }
    };

    // 滚动时显示引导并随列表移动头部和ToolBar
    private void initScrollListener() {
        // The scroll listener is installed through APP.setPauseOnScrollListener.
        APP.setPauseOnScrollListener(gridShelf, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The guide shows on idle (0 is SCROLL_STATE_IDLE) when nothing is playing,
                // guide10 is still due, the mode is Normal and at least two rows are above the
                // view. For example, with 3 columns the first visible position must be 6 or more.
                if (scrollState == 0 && !ListenPlayerManager.getInstance().isPlaying() && guideShown
                        && GuideManager.needShowGuide("guide10") && shelfMode == ShelfMode.Normal
                        && gridShelf.getNumColumns() > 0
                        && view.getFirstVisiblePosition() >= gridShelf.getNumColumns() * 2) {
                    if (guideHelper == null) {
                        guideHelper = new GuideHelper();
                    }
                    guideHelper.showGuide(getActivity(), rootLayout, "guide10");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty grid has scrolled nothing: its first row would start at the top padding.
                int firstVisibleTop = view.getPaddingTop();
                if (view.getChildAt(0) != null) {
                    firstVisibleTop = view.getChildAt(0).getTop();
                }

                if (contentView != null) {
                    // Offset of the header content: pixels scrolled past the first row plus whole
                    // rows above it. For example, first position 6 in a 3-column grid (2 rows above)
                    // with row height 200, child top -30 and header offset 0 gives 30 + 400 = 430, so
                    // the content moves up 430px; values below zero are clamped so it never moves down.
                    int offset = -firstVisibleTop + view.getFirstVisiblePosition() / gridShelf.getNumColumns() * BookImageView.sRowHeight + gridShelf.getHeaderOffset();
                    if (offset < 0) {
                        offset = 0;
                    }
                    contentView.setTranslationY(-offset);
                }

                // Clamped so the toolbar math below never sees a child above the padding.
                if (firstVisibleTop < 0) {
                    firstVisibleTop = 0;
                }
                // A head pulled down (negative scroll) pins the toolbar at 0.
                if (shelfHeadParent.getScrollY() >= 0) {
                    if (firstVisibleItem == 0) {
                        // Toolbar slide as a fraction of the edit bar height, clamped between 0
                        // and toolbarHeight / editBarHeight. With padding 100, child top 40 and bar
                        // height 120, the fraction is 0.5 and the toolbar moves up 60px. It only
                        // applies while the first item is visible.
                        float offset = Math.max(0.0F, Math.min((gridShelf.getPaddingTop() - firstVisibleTop) * 1.0F / editBarHeight, toolbarHeight * 1.0F / editBarHeight));
                        setToolbarTranslation(-offset * editBarHeight);
                    }
                } else {
                    setToolbarTranslation(0.0F);
                }
            }
        });
    }

    /**
     * Sends a click event for the calendar entry of the digest page.
     */
    private void reportCalendarClick() {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "calendar";
        data.cli_res_name = "日历";
        Util.clickEvent(data);
    }

    /**
     * Sends a click event whose page name and key come from the digest's text and id.
     */
    private void reportDigestClick(DigestData digest) {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = digest.mDigest;
        data.page_key = digest.mID;
        data.cli_res_type = "digest";
        data.cli_res_name = "书摘";
        Util.clickEvent(data);
    }

    /**
     * Starts the digest fragment from the bookshelfcard plugin, passing the digest, the calendar
     * and a position; if the plugin returns no fragment, nothing happens.
     */
    private void openDigestFragment(DigestData digest, DigestData calendar, int position) {
        Bundle b = new Bundle();
        b.putSerializable("data_digest", digest);
        b.putSerializable("data_calendar", calendar);
        b.putInt("location_where", position);
        BaseFragment sign = PluginLauncher
                .createFragment(PluginLauncher.getPluginPrefix("pluginwebdiff_bookshelfcard") + "/DigestFragment", b);
        if (sign != null) {
            getCoverFragmentManager().startFragment(sign);
        }
    }

    // 获取滑动的距离
    public int getShelfScrollOffset() {
        // Rows scrolled times the item height, plus the part of the first row hidden above, plus
        // the top padding. For example, first position 9 with 3 columns is 3 rows; with
        // sItemHeight 200, a child top of -40 and padding 100 the result is 600 + 40 + 100 = 740.
        int offset = 0;
        int count = gridShelf.getFirstVisiblePosition() / gridShelf.getNumColumns();
        View firstChild = gridShelf.getChildAt(0);
        if (firstChild != null) {
            offset -= firstChild.getTop();
        }
        return BookImageView.sItemHeight * count + offset + gridShelf.getPaddingTop();
    }

    /**
     * Registers views for theme changes: the grid's bottom padding, the toolbar's background and
     * the search item's text color. It runs from a post, after the toolbar exists.
     */
    private void applyTheme() {
        updateBackground();
        addThemeView(shelfHeadParent);
        addThemeView(readTimeLayout);
        addThemeView(gridShelf, "paddingBottom", R.dimen.bookshelf_content_padding_bottom);
        addThemeView(toolbar, "background", R.drawable.theme_global_view_background);
        addThemeView(toolbar.findViewById(R.id.actionbar_bookshelf_search), "textColor", R.color.bookshelf_text_color);
    }

    @Override
    public void onThemeChanged(boolean init) {
        super.onThemeChanged(init);
        updateBackground();
        ThemeUtil.setViewBackground(titleBar);
        // The bottom bar background is re-themed only while the upper edit bar is attached.
        if (bottomBarView != null && bottomBar2 != null) {
            bottomBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        }
        // Redraws the grid's children with the new theme.
        refreshDecoration();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Uses the theme's window background color.
     */
    private void updateBackground() {
        rootLayout.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.theme_window_background_color));
    }

    /**
     * Only the toolbar moves; the head moves separately through contentView.
     */
    private void setToolbarTranslation(float offset) {
        toolbar.setTranslationY(offset);
    }

    /**
     * Searches only inside rootLayout, so views added to the activity's content or decor view,
     * such as the edit bars, the move panel or a decor-hosted folder overlay, are not found.
     */
    @Override
    public View findViewById(int res) {
        return rootLayout.findViewById(res);
    }

    /**
     * Sets up the progress helper and SignHelper (callback set before init), registers the voice
     * listener and may reopen a book after the app is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogHelper = new ProgressDialogHelper(getActivity());
        signHelper = SignHelper.getInstance();
        signHelper.setCallback(this);
        signHelper.init(getActivity());
        playerListener = new ReadPlayerListener();
        // Any Throwable from registering the listener is printed and skipped, so creation goes on.
        try {
            VoiceManager.getInstance().addListener(playerListener);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        animationDelay = 1000;
        // State 2 is a restore. If the stored recover time is less than 60000 ms from now, the
        // state becomes 1 and no book opens. For example, a missing time reads as 0, which is far
        // from now, so the recovered book opens 20 ms later without a transition.
        if (AppStateHelper.getState() == 2) {
            long time = SPHelperTemp.getInstance().getLong("state_recover_time", 0L);
            // 一分钟内从后台恢复的不自动打开书籍
            if (Math.abs(System.currentTimeMillis() - time) < 60000L) {
                AppStateHelper.setState(1);
            } else {
                selectedHolder = AppStateHelper.getRecoverHolder((ActivityBase) getActivity());
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        launchBook(false, false);
                    }
                }, 20L);
            }
        }
        // Starts the icon upload check, the shelf initializer and the shelf data manager once per
        // fragment.
        UploadIconManager.getInstance().check();
        ShelfInitializer.init(null);
        ShelfDataManager.getInstance().init();
    }

    @Override
    public void onStart() {
        if (gridShelf != null) {
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database is opened before the shelf refresh and the folder reload below.
        DBAdapter.getInstance().open();
        LOG.time("changeCursor");
        refreshShelf();
        LOG.time("changeCursor2");
        // A visible folder overlay is reloaded for its current class.
        if (dragFrame != null && dragFrame.getVisibility() == View.VISIBLE) {
            loadFolderBooks(currentClassName, true);
        }
        // Flags left from an earlier session are cleared, so an animation that never finished
        // cannot block later hides.
        animating = false;
        headVisibleFlag = false;
        closeBookCityWindow();
        animationDelay = 0;
        // The sign data is refreshed, and the play drawable resumes if one is set.
        signHelper.refresh();
        if (shelfBanner != null)
            shelfBanner.start();
        // The manager's needRefresh is used up once. An open detail dialog is closed and rebuilt
        // only when a selection remains; showBookDetail then needs exactly one book.
        if (ShelfManager.getInstance().needRefresh) {
            ShelfManager.getInstance().needRefresh = false;
            if (bookDetailHelper != null && bookDetailDialog != null && bookDetailDialog.isShowing()) {
                bookDetailDialog.dismiss();
                if (ShelfManager.getInstance().getSelectedCount() > 0) {
                    showBookDetail();
                }
            }
        }
        // Runs the download and shelf checks, then logs the shelf's show event.
        ChapPackDownloader.getInstance().update(false);
        BookShelfHelper.checkShelf(getActivity());
        if(readTimeLayout != null && readTimeLayout.getVisibility() != View.VISIBLE){
            readTimeLayout.setVisibility(View.VISIBLE);
        }
        ShelfDataManager.getInstance().refresh();
        // 书架打点
        Map<String, String> extra = new ArrayMap<String, String>();
        extra.put("page_type", "bookshelf");
        extra.put("page_name", "书架页");
        extra.put("cli_res_type", "show");
        BEvent.showEvent(extra, true, null);
        // The ad view is told that the lifecycle is resuming, through a transact Bundle.
        if (adView != null){
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "Lifecycle");
            bundle.putString("Lifecycle", "lifecycle_on_resume");
            adView.transact(bundle, null);
        }
        // An ad-free privilege hides the ad slot on every resume.
        handlePrivilegeCheck();
    }

    /**
     * Passed to the head layout only after it exists.
     */
    public void setBannerScrolling(boolean scrolling) {
        if (headLayout != null) {
            headLayout.setScrolling(scrolling);
        }
    }

    /**
     * The presenter's current banners replace the head's banners.
     */
    public void refreshBanners() {
        if (headLayout != null) {
            headLayout.setBanners(mPresenter.getBanners());
        }
    }

    /**
     * Called from the voice listener; the work runs on the UI thread. The play drawable is stopped
     * and dropped before the manager records the new state and the grid redraws.
     */
    private void updateBookPlayState(final int bookId, final boolean isPlay) {
        if (mShelfAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (shelfBanner != null) {
                        shelfBanner.stop();
                        shelfBanner = null;
                    }
                    BookShelfManager.getInstance().updatePlayState(bookId, isPlay);
                    // Checked again inside the runnable, because the adapter field may change
                    // before it runs.
                    if (mShelfAdapter != null) {
                        mShelfAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Kept until the play state changes or the page pauses.
     */
    public void setPlayVoiceDrawable(PlayVoiceDrawable drawable) {
        shelfBanner = drawable;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shelfBanner != null)
            shelfBanner.stop();
        // An attached refresh tip is torn down: its animation stops, its timed removal is
        // cancelled and isNeedRefresh clears, so the next tab tap can refresh again.
        if (emptyView != null && emptyView.getParent() != null && toolbar != null) {
            if (tipAnimView != null) {
                tipAnimView.clearAnimation();
            }

            if (hideRefreshRunnable != null) {
                getHandler().removeCallbacks(hideRefreshRunnable);
            }
            isNeedRefresh = false;
            toolbar.removeView(emptyView);
            emptyView = null;
        }
        // The ad view is told that the lifecycle is pausing.
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "Lifecycle");
            bundle.putString("Lifecycle", "lifecycle_on_pause");
            adView.transact(bundle, null);
        }
    }

    /**
     * Any open-book animation is stopped and the view hidden, so it is not visible when the page
     * comes back.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The folder container is taken from the host only when the host implements BookShelfHost; the
     * cast to ActivityBase requires that host type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BookShelfHost) {
            folderDelegate = (BookShelfHost) activity;
        }
        windowControl = ((ActivityBase) activity).getWindowControl();
    }

    @SuppressLint("InflateParams")
    private void ensureFolderOnlyLayout() {
        // Inflated once, with the app context and no parent; later calls reuse the same panel.
        if (shelfFrame == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            shelfFrame = (BookShelfFrameLayout) inflater.inflate(R.layout.bookshelf_folder_only, null, false);
            editBar2 = (RelativeLayout) shelfFrame.findViewById(R.id.bookshelf_folder_only_ll);
            mBottomView = shelfFrame.findViewById(R.id.move_to_folder_view_bg);
            hintText = (TextView) shelfFrame.findViewById(R.id.title_selected_books);
            // The selected-count title is one edit bar tall.
            hintText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight));
            // Pushed below a transparent status bar by its height.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                hintText.setPadding(hintText.getPaddingLeft(), Util.getStatusBarHeight(), hintText.getPaddingRight(), hintText.getPaddingBottom());
            }
            // A tap on the dimmed area reaches dragOverlayListener, which closes the panel.
            shelfFrame.setmIClickShadowAreaListener(dragOverlayListener);
            bottomLayout = (RelativeLayout) editBar2.findViewById(R.id.folder_only_top_bar);
            bottomLayout.setOnClickListener(topBarClickListener);
        }
    }

    /**
     * The panel's top margin is 60 dp in multi-window mode and 120 dp otherwise; the cast assumes
     * editBar2 sits in a FrameLayout.
     */
    private void updateFolderOnlyMargin() {
        if (editBar2 != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editBar2.getLayoutParams();
            params.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            editBar2.setLayoutParams(params);
        }
    }

    /**
     * Updates every count and label from ShelfManager's selection; it returns early while
     * bottomBar is null, which is the case outside edit mode.
     */
    public void refreshSelectionState() {
        if (bottomBar != null) {
            int size = ShelfManager.getInstance().getSelectedCount();
            // "All selected" means the count equals the shelf's book count. For example, 5 of 5
            // selected shows the cancel label.
            updateSelectAllTitle(size == BookShelfManager.getInstance().getBookCount());
            boolean isSelectVoiceOrLocal = ShelfManager.getInstance().isSelectVoiceOrLocal();
            updateFolderSelectCount(size);
            updateSelectedCount(size);
            bottomBar.setDeleteCount(size);
            if (bottomButton != null) {
                bottomButton.setText(size > 0 ? getResources().getString(R.string.fold_selected_num, size) : getResources().getString(R.string.selected_book));
            }
            //背景色跟字体颜色的改变
            bottomBar.setChildViewEnable(bottomBar, size > 0);
            //电台或者本地文件不可加入书单
            bottomBar.setBooklistEnable(!isSelectVoiceOrLocal);
            bottomBar.setMoreLayoutEnable();
        }
    }

    /**
     * Builds or shows both edit bars, sets up select-all, then refreshes the shelf so the cells
     * draw in edit state.
     */
    private void refreshEditState() {
        resetBottomBars();
        showSelectAllView();
        // Both edit modes show the select-all control.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            mSelectAllView.setVisibility(View.VISIBLE);
        }
        refreshShelf();
    }

    /**
     * The selection lives in ShelfManager, not in this fragment.
     */
    private void removeSelectedHolder(BookItemHolder holder) {
        ShelfManager.getInstance().removeSelected(holder);
    }

    private void addSelectedHolder(BookItemHolder holder) {
        ShelfManager.getInstance().addSelected(holder);
    }

    /**
     * Creates and attaches the folder overlay if needed (or shows it), removes the cell's holder
     * from the selection, then hides the overlay.
     */
    private void onBookViewSelected(BookImageView bookView) {
        if (bookView != null) {
            if (dragFrame == null) {
                initFolderView();
                attachFolderLayout();
            } else {
                showFolderLayout();
            }
            removeSelectedHolder(bookView.getHolder());
            hideFolderView();
        }
    }

    /**
     * Binds listeners to the current page's grid and takes its class as currentClassName. The
     * grid's edit look follows ShelfManager's mode, and the select-all label is refreshed last.
     */
    private void refreshFolderView() {
        ViewGridFolder viewGridFolder = getCurrentFolderGrid();
        if (viewGridFolder != null) {
            currentClassName = viewGridFolder.getClassName();
            viewGridFolder.setiNotifyListener(classSelectListener);
            viewGridFolder.setIDismissFolderLitener(dragDropListener);
            viewGridFolder.setmILongClickListener(longClickListener);
            viewGridFolder.setOnBookItemClickListener(bookItemClickListener);

            ShelfAdapter adapter = (ShelfAdapter) viewGridFolder.getAdapter();
            adapter.setOnItemSelectListener(folderItemListener);

            // Put to edit model state
            if (ShelfManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
                // In edit mode the adapter redraws, so the check marks appear.
                viewGridFolder.setEditMode(true);
                adapter.notifyDataSetChanged();
            } else {
                viewGridFolder.setEditMode(false);
            }
        }
        refreshSelectAllText();
    }

    /**
     * Hidden in Normal mode; otherwise it shows the selected-count text, or the plain
     * selected_book text for 0.
     */
    private void updateFolderSelectCount(int count) {
        if (folderNameView != null) {
            if (shelfMode == ShelfMode.Normal) {
                folderNameView.setVisibility(View.GONE);
            } else {
                folderNameView.setVisibility(View.VISIBLE);
                folderNameView.setText(count <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, count));
            }
        }
        refreshSelectAllText();
    }

    /**
     * Updated only while the move panel is visible.
     */
    private void updateSelectedCount(int count) {
        if (shelfFrame != null && shelfFrame.getVisibility() == View.VISIBLE && hintText != null) {
            hintText.setText(count <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, count));
        }

    }

    // 分类编辑模式初始化
    public void initFolderPager(String currentShowClass) {
        // Needs dragFrame and countView from createFolderView. The grid's drag state is reset
        // before the pager is rebuilt.
        editFooterView = dragFrame.findViewById(R.id.view_bg);
        gridShelf.setIGridFolderDismissListener(dragDropListener);
        // -1 means no drag is in progress.
        gridShelf.dragPosition = -1;
        gridShelf.resetDrag();
        int index = 0;
        // The list's order fixes which page shows which class.
        classNameList = DBAdapter.getInstance().queryShelfItemAllClass(); // 所有分类列表
        // Without a class the first page opens; otherwise the class's index in the list selects
        // its page.
        if (currentShowClass == null) {
            currentClassName = classNameList.get(0);
        } else {
            currentClassName = currentShowClass;
            index = classNameList.indexOf(currentClassName);
        }
        countView.setText(currentClassName);
        folderPager = (FolderViewPager) dragFrame.findViewById(R.id.folder_view_pager);
        folderPager.setBookShelfFragment(this);
        // The adapter is reused, so the pager keeps one adapter and only its class list changes.
        if (folderPagerAdapter == null) {
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), classNameList);
        } else {
            folderPagerAdapter.setClassNames(classNameList); // 刷新分类列表
        }
        folderPager.setAdapter(folderPagerAdapter);
        // Page 0 is refreshed here directly; for another index, setCurrentItem below moves the
        // pager and the listener set next refreshes the page.
        if (index == 0) {
            refreshFolderView();// 刷新当前分类
        }
        // 重要监听器设置当前分类和内容
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page position indexes classNameList, so the title follows the page.
                countView.setText(classNameList.get(position)); // 设置当前分类名
                refreshFolderView(); // 刷新内容
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Applied after the listener is set, so a move to another page is reported to it.
        folderPager.setCurrentItem(index);
    }

    /**
     * With time sorting and an open folder, the pager is rebuilt starting from its first class.
     */
    private void refreshTimeSortFolder() {
        if (BookSHUtil.isTimeSort() && dragFrame != null && dragFrame.getVisibility() == View.VISIBLE) {
            initFolderPager(null);
        }
    }

    /**
     * Renames the open class. An empty name, the same name or a taken name (which shows a toast)
     * changes nothing. For example, renaming A to B replaces A in classNameList, updates the title
     * and the database, sets currentClassName and the grid's class to B, then reopens the folder
     * at B.
     */
    private void commitFolderRename() {
        String fold = searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(fold) || fold.equals(currentClassName) || isFolderNameTaken(fold)) {
            return;
        }
        // The page index is found while currentClassName still holds the old name.
        int mPageCurrentId = classNameList.indexOf(currentClassName);
        classNameList.set(mPageCurrentId, fold);
        countView.setText(fold);
        // Both tables are updated from the old name before currentClassName moves to the new one.
        DBAdapter.getInstance().updateShelfClassByClass(currentClassName, fold);

        DBAdapter.getInstance().updateClass(currentClassName, fold);

        currentClassName = fold;

        ViewGridFolder foldView = getCurrentFolderGrid();
        foldView.setmClassName(fold);

        // The folder is already shown, so openFolder only rebuilds the pager at the new name.
        openFolder(currentClassName);
    }

    /**
     * A shelf-type folder name or the without-category name counts as taken; otherwise the name is
     * compared exactly with every stored class. Every hit shows the exists toast.
     */
    private boolean isFolderNameTaken(String name) {
        String withOutCategory = getResources().getString(R.string.bookshelf__general__without_category);
        if (DBAdapter.isFolderTypeBookShelf(name) || name.equals(withOutCategory)) {
            APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
            return true;
        }
        // The comparison is case-sensitive, through equals.
        LinkedList<String> classes = DBAdapter.getInstance().queryAllClassfy();
        for (int i = 0; i < classes.size(); i++) {
            if (name.equals(classes.get(i))) {
                APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                return true;
            }
        }
        return false;
    }

    /**
     * After the delay, the main grid scrolls to the top only when sorted by time; the open
     * folder's grid scrolls to the top whenever there is one.
     */
    private void scrollShelvesToTop(long delay) {
        getHandler().postDelayed(() -> {
            if (BookSHUtil.isTimeSort()) {
                gridShelf.smoothScrollToPosition(0);
            }
            ViewGridFolder foldView = getCurrentFolderGrid();
            if (foldView != null) {
                foldView.smoothScrollToPosition(0);
            }
        }, delay);
    }

    /**
     * Refills the move panel with the folders that the selection can move to. The query depends on
     * the class that all selected books share, and the panel is attached to the activity the first
     * time.
     */
    private void showFolderOnlyGrid(int size) {
        releaseFolderOnlyGrid();
        clearFolderOnlyState();

        // null when the selected books are in different classes.
        String sameClass = getSameBookClass();

        String sql;
        // No shared class: every item of shelfItemType 2 is listed, in shelf order.
        if (TextUtils.isEmpty(sameClass)) {
            sql = "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder";
        } else if (DBAdapter.isFolderTypeBookShelf(sameClass)) {
            sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder";
        } else {
            // quotes in a folder name are doubled so the literal stays intact
            sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '"
                    + sameClass.replace("'", "''") + "' order by shelfItemOrder";
        }

        // A null cursor leaves the panel as it was.
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        if (cursor != null) {
            final ViewGridMoveToFolder folderOnlyGridView = (ViewGridMoveToFolder) editBar2.findViewById(R.id.floder_only_grid_view);

            // False only when the books share a shelf-type class; the adapter and showFolderView
            // use it.
            boolean hasNoGroup = !(!TextUtils.isEmpty(sameClass) && DBAdapter.isFolderTypeBookShelf(sameClass));

            FolderOnlyGridAdapter folderOnlyGridAdapter =
                    new FolderOnlyGridAdapter(APP.getAppContext(), folderOnlyGridView, cursor, hasNoGroup);

            folderOnlyGridView.setAdapter(folderOnlyGridAdapter);
            // Attached only once; afterwards the panel is shown or hidden.
            if (shelfFrame.getParent() == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
                getActivity().addContentView(shelfFrame, layoutParams);
            }
            folderOnlyGridView.setOnItemClickListener(shelfItemClickListener);
            // With an empty cursor, showFolderView may open the add-folder dialog after the
            // slide-in.
            showFolderView(hasNoGroup, cursor.getCount());
        }
    }

    /**
     * Clears the view's cache now; releasing it and nulling the field happen in a later post on
     * the app handler.
     */
    private void releaseOpenBookView() {
        animating = false;
        if (openBookView != null) {
            openBookView.clearCache();
        }

        IreaderApplication.getInstance().getHandler().post(() -> {
            BookSHUtil.releaseView(openBookView);
            openBookView = null;
        });
    }

    // 获取选中书籍共同的分类, 不同则为null
    private String getSameBookClass() {
        // Returns the one class the selected books share, else null. Shelf-type classes count as
        // one group. For example, [X, X] gives X, [X, Y] gives null, two shelf-type classes give
        // the first one, and a shelf-type class mixed with another class gives null. An empty
        // selection gives null.
        Collection<BookItemHolder> values = ShelfManager.getInstance().getSelectedBooks().values();
        Iterator<BookItemHolder> it = values.iterator();
        String key = null;
        while (it.hasNext()) {
            BookItemHolder holder = it.next();
            // The first book's class is the candidate the others are compared with.
            if (key == null)
                key = holder.bookClass;
            else {
                // A shelf-type candidate accepts only other shelf-type classes.
                if (DBAdapter.isFolderTypeBookShelf(key)) {
                    if (DBAdapter.isFolderTypeBookShelf(holder.bookClass)) {
                        continue;
                    }
                } else if (DBAdapter.isFolderTypeBookShelf(holder.bookClass)) {
                    // A plain candidate meets a shelf-type class: no shared class.
                    key = null;
                    break;
                } else {
                    // A plain candidate must match exactly.
                    if (key.equals(holder.bookClass))
                        continue;
                }
                // Reached for any mismatch: no shared class.
                key = null;
                break;
            }
        }
        return key;
    }

    /**
     * Fades in the dim view and slides the panel up from the bottom. The count is set as the slide
     * begins, and after the slide an empty folder list may open the add-folder dialog.
     */
    private void showFolderView(boolean mustHideTips, int cursorCount) {
        ensureBlurView();

        // Cleared each time the panel opens.
        isBusy = false;
        shelfFrame.setVisibility(View.VISIBLE);
        mBottomView.setVisibility(View.VISIBLE);
        createBlurBackground();
        setBlurVisible(true);
        AnimHelper.alpha(mBottomView, 0, 1, animDurationLong, false, null);
        AnimHelper.alpha(shelfImage, 0, 1, animDurationLong, false, null);
        // 下面的bar由底部移入
        AnimHelper.translate(editBar2, 1, 0, 1, 0, 1, 1, 1, 0, animDurationLong, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                updateSelectedCount(ShelfManager.getInstance().getSelectedCount());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (cursorCount == 0) {
                    // The dialog opens only when tips are allowed, the panel is not closing and
                    // nothing is busy.
                    if (!mustHideTips && !isMenuOpened && !isBusy) {
                        showAddFolderDialog(getActivity());
                    }
                }
            }
        });
    }

    // 用于显示分类
    @SuppressLint("InflateParams")
    private void createFolderView() {
        // Inflates a new folder overlay and adds it to the host's container or the decor view. The
        // callers build it only when dragFrame is null.
        ensureBlurView();
        if (getActivity() != null) {
            // The container is used when the host supplies one; otherwise the decor view takes the
            // overlay.
            ViewGroup root = folderDelegate == null ? null : folderDelegate.getContainer();
            if (root == null) {
                root = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            // Inflated with the app context and no parent, then added to the chosen root below.
            dragFrame = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.bookshelf_folder_layout, null);
            dragFrame.setClipToPadding(false);
            mSelectAllView = (TextView) dragFrame.findViewById(R.id.tv_folder_select_all);
            mSelectAllView.setOnClickListener(topBarClickListener);
            mSelectAllView.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));
            countView = (TextView) dragFrame.findViewById(R.id.tv_folder_name);
            countView.setOnClickListener(topBarClickListener);
            searchEdit = (EditText) dragFrame.findViewById(R.id.etv_folder_name);
            // Done on the keyboard triggers the action listener set in initFolderView.
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            dragBar = (LinearLayout) dragFrame.findViewById(R.id.ll_folder_name);
            clearSearchView = dragFrame.findViewById(R.id.iv_folder_name);
            dragFrame.setmIClickShadowAreaListener(dragOverlayListener);
            folderNameView = (TextView) dragFrame.findViewById(R.id.title_selected_books);
            // One edit bar tall; a transparent status bar adds its height as top padding.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight);
            folderNameView.setLayoutParams(layoutParams);
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                folderNameView.setPadding(folderNameView.getPaddingLeft(), Util.getStatusBarHeight(), folderNameView.getPaddingRight(), folderNameView.getPaddingBottom());
            }
            editBar = (LinearLayout) dragFrame.findViewById(R.id.bookshelf_folder_ll);
            updateFolderLayoutParams();
            // Added before the count text is set.
            root.addView(dragFrame);
            updateFolderSelectCount(ShelfManager.getInstance().getSelectedCount());
        }
    }

    /**
     * The panel sits at the bottom; its top margin is 60 dp in multi-window mode and 120 dp
     * otherwise.
     */
    private void updateFolderLayoutParams() {
        if (editBar != null) {
            FrameLayout.LayoutParams folderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            folderParams.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            editBar.setLayoutParams(folderParams);
        }
    }

    /**
     * Shows the folder overlay and the dim view, then slides the panel in. It needs editFooterView
     * and folderPager from initFolderPager, so openFolder calls that first.
     */
    private void showFolderLayout() {
        dragFrame.setVisibility(View.VISIBLE);
        editFooterView.setVisibility(View.VISIBLE);
        createBlurBackground(); // 模糊背景
        setBlurVisible(true);
        AnimHelper.alpha(editFooterView, 0, 1, animDurationLong, false, null);
        AnimHelper.alpha(shelfImage, 0, 1, animDurationLong, false, null);
        AnimHelper.translate(editBar, 1, 0, 1, 0, 1, 1, 1, 0, animDurationLong, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                refreshSelectAllText();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide-in, the current page's grid is looked up by its position id and
                // rebound to this fragment with edit state.
                ViewGridFolder viewGridFolder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
                if (viewGridFolder != null) {
                    viewGridFolder.setBookShelfFragment(BookShelfFragment.this);
                    viewGridFolder.setiNotifyListener(classSelectListener);
                    viewGridFolder.setIDismissFolderLitener(dragDropListener);
                    viewGridFolder.setmILongClickListener(longClickListener);
                    viewGridFolder.setOnBookItemClickListener(bookItemClickListener);
                    viewGridFolder.setEditMode(ShelfManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal);
                    ShelfAdapter baseAdapter = (ShelfAdapter) viewGridFolder.getAdapter();
                    baseAdapter.setOnItemSelectListener(folderItemListener);
                }
            }
        });
        refreshSelectAllText();
    }

    /**
     * Swaps the title for the rename row and grows the row in. Afterwards the field is focused,
     * cut to 10 characters, selected, and the keyboard is requested. Nothing happens while the
     * add-folder dialog shows.
     */
    private void beginFolderRename() {
        if (isFolderDialogShown()) {
            return;
        }
        // The field starts with the current title.
        String title = countView.getText().toString();
        searchEdit.setText(title);
        mSelectAllView.setVisibility(View.GONE);
        countView.setVisibility(View.INVISIBLE);
        dragBar.setVisibility(View.VISIBLE);
        // Grows horizontally from 0 to full width in 200 ms.
        AnimHelper.scale(dragBar, 0, 1, 1, 1, 200, true, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The focus and input setup is posted to the field, after the grow animation ends.
                searchEdit.post(() -> {
                    editBar.setOnClickListener(topBarClickListener);
                    searchEdit.setFocusableInTouchMode(true);
                    searchEdit.requestFocus();
                    String value = "";
                    if (searchEdit.getText() != null) {
                        value = searchEdit.getText().toString();
                    }
                    // For example, a 12-character name keeps its first 10 characters, the same
                    // limit set just below.
                    if (value.length() > 10) {
                        searchEdit.setText(value.substring(0, 10));
                    }
                    // A failure in limiting or selecting is printed and skipped; the highlight
                    // color and the keyboard still follow.
                    try {
                        Util.limitInputLength(searchEdit, 10);
                        searchEdit.setSelection(searchEdit.getText().length());
                        searchEdit.selectAll();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    searchEdit.setHighlightColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
                    // The keyboard is requested in a further post, after the focus change.
                    getHandler().post(() -> UiUtil.requestVirtualKeyboard(getActivity(), searchEdit));
                });
            }
        });
    }

    /**
     * Slides the bottom bar down when it is showing and no hide is running. After the slide,
     * rightHide only hides the bar, and otherwise edit mode is left with the listener. If the bar
     * is not shown, the shelf refreshes and the listener is not called.
     */
    private void hideBottomBar(ShelfActionListener listener, boolean rightHide) {

        if (bottomBar != null && bottomBar.isShown()) {
            // headVisibleFlag turns true as this slide starts, so a second call during it does
            // nothing.
            if (!headVisibleFlag) {
                AnimHelper.translate(bottomBar, 1, 0, 1, 0, 1, 0, 1, 1, animDuration, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        headVisibleFlag = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        headVisibleFlag = false;
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // rightHide keeps the bar for later; otherwise exitEditMode
                                // releases it.
                                if (rightHide) {
                                    bottomBar.setVisibility(View.INVISIBLE);
                                } else {
                                    exitEditMode(listener);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // Nothing to animate, so the shelf just refreshes.
            refreshShelf();
        }
    }

    /**
     * The top bar is hidden first; it does not set headVisibleFlag, so the bottom bar's check that
     * follows still passes.
     */
    private void hideAllBars(ShelfActionListener listener, boolean rightHide) {
        hideSecondBottomBar(listener, rightHide);
        hideBottomBar(listener, rightHide);
    }

    // slides the upper edit bar out to the top
    private void hideSecondBottomBar(ShelfActionListener listener, boolean rightHide) {
        // Slides the top bar up. rightHide only hides it; otherwise it is released and the bar,
        // its title and the sort items are nulled. The check on headVisibleFlag skips the slide
        // while a bottom slide is running.
        if (bottomBar2 != null && bottomBar2.isShown()) {
            if (!headVisibleFlag) {
                AnimHelper.translate(bottomBar2, 1, 0, 1, 0, 1, 0, 1, -1, animDuration, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        IreaderApplication.getInstance().getHandler().post(() -> {
                            if (rightHide) {
                                bottomBar2.setVisibility(View.INVISIBLE);
                            } else {
                                BookSHUtil.releaseView(bottomBar2);
                                mSortMenuItems = null;
                                bottomBar2 = null;
                                titleBar = null;
                            }
                        });
                    }
                });
                // The group view comes back as the top bar leaves.
                if (groupView != null) {
                    groupView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Nothing to animate, so the shelf just refreshes.
            refreshShelf();
        }
    }

    /**
     * Fades the panel's dim view and slides the panel down. The dim view is hidden at the start;
     * after the end the panel is released and the listener runs. A panel that is not shown is left
     * alone and the listener is not called.
     */
    private void hideShelfFrame(final boolean needBroadcast, final ShelfActionListener listener) {
        if (shelfFrame != null && shelfFrame.isShown()) {
            mBottomView.setVisibility(View.INVISIBLE);
            AnimHelper.alpha(mBottomView, 1, 0, animDurationLong, false, null);
            AnimHelper
                    .translate(editBar2, 1, 0, 1, 0, 1, 0, 1, 1, animDurationLong, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // isMenuOpened is true for the whole slide-out, which blocks the
                            // add-folder dialog from showFolderView.
                            isMenuOpened = true;
                            setBlurVisible(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Cleared when the slide ends, so a later panel opening can show the
                            // add-folder dialog.
                            isMenuOpened = false;
                            IreaderApplication.getInstance().getHandler().post(() -> {
                                shelfFrame.setVisibility(View.INVISIBLE);
                                BookSHUtil.releaseView(shelfFrame);
                                if (listener != null) {
                                    listener.onFinish();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Detaches the empty-shelf tip and nulls it, so showBookCityTip inflates a new one.
     */
    private void releaseEmptyLayout() {
        if (emptyLayout != null) {
            BookSHUtil.releaseView(emptyLayout);
            emptyLayout = null;
        }
    }

    /**
     * After this, openFolder rebuilds the overlay from scratch.
     */
    private void releaseDragFrame() {
        if (dragFrame != null) {
            BookSHUtil.releaseView(dragFrame);
            dragFrame = null;
        }
    }

    /**
     * Releases the overlay after it closes.
     */
    private void finishDragToFolder(BookItemHolder bookHolder, BookDragView bookDragView) {
        finishDragToFolder(bookHolder, bookDragView, true);
    }

    /**
     * 移动到分类操作--关闭当前的分类视图
     * 1.endFolderRename
     * 2.移动书籍
     * 3.deleteEmptyFolder  删除空分类
     */
    private void finishDragToFolder(final BookItemHolder bookHolder, BookDragView bookDragView,
                                    final boolean release) {
        // Does nothing unless the folder overlay is visible. A null holder moves no book, which is
        // how back presses and taps on the dim area close the folder.
        if (dragFrame == null || dragFrame.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any pending rename is cut off before the overlay closes; it is not committed.
        endFolderRename();
        editFooterView.setVisibility(View.INVISIBLE);
        // The book is moved before the animation, so the refresh after it sees the new class.
        moveToFolder(bookHolder, bookDragView);
        AnimHelper.alpha(editFooterView, 1.0f, 0.0f, animDurationLong, false, null);
        AnimHelper.translate(editBar, 1, 0, 1, 0, 1, 0, 1, 1, animDurationLong, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isDragging = true;
                // ShelfManager's mode is set from shelfMode again as the slide starts.
                ShelfManager.getInstance().setShelfMode(shelfMode);

                setBlurVisible(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide: the overlay is hidden, an emptied folder is deleted, and the
                // shelf refreshes.
                dragFrame.setVisibility(View.INVISIBLE);
                isDragging = false;
                deleteEmptyFolder(bookHolder);
                refreshAdapter();
                // The overlay is released in a later post, so the next open builds it again.
                if (release) {
                    IreaderApplication.getInstance().getHandler().post(
                            () -> releaseDragFrame());
                }
            }
        });
    }

    /**
     * Acts only while the rename row is visible: the title comes back, the row shrinks away, and
     * the keyboard is hidden after the shrink.
     */
    private void endFolderRename() {
        if (dragBar != null && dragBar.getVisibility() == View.VISIBLE) {
            editBar.setOnClickListener(null);
            // The watcher is removed here; initFolderView adds it when it builds a new overlay.
            searchEdit.removeTextChangedListener(searchTextWatcher);
            countView.setVisibility(View.VISIBLE);
            dragBar.setVisibility(View.INVISIBLE);
            AnimHelper.scale(dragBar, 1, 0, 1, 1, 200, false, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.hideVirtualKeyboard(getActivity(), searchEdit);
                        }
                    });
                }
            });
        }
    }

    // ---- the members that the code above calls ----

    /**
     * The shelf's grid; its scroll handling (which moves the toolbar) and the theme views are set once
     * onCreateView has built the toolbar and the rest.
     */
    private void initShelfViews() {
        initGridShelf();
        // Posted because the toolbar is created later in onCreateView; the check skips the setup
        // if there is still no toolbar.
        getHandler().post(() -> {
            if (toolbar != null) {
                initScrollListener();
                applyTheme();
            }
        });
    }

    /** The head's banner: the presenter's banners, or a request for them on the next resume. */
    private void initHeadBanner() {
        // The head becomes the view the scroll listener moves.
        contentView = headLayout;
        // The grid's base padding equals the head height without the status bar; onCreateView adds
        // the status bar to it on a transparent bar.
        gridShelf.setBaseTopPadding(signLayoutHeight + toolbarHeight
                + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding));
        if (mPresenter.getBanners() != null) {
            headLayout.setBanners(mPresenter.getBanners());
        } else {
            // No banners yet: a flag asks for them.
            SPHelperTemp.getInstance().setBoolean("sp_key_request_shelf_banner", true);
        }
    }

    /** The shelf takes the app's book and chapter news (APP.mBookShelfHandler) while it is up. */
    private void initShelfExtras() {
        // onDestroy clears this only while it is still this fragment's handler.
        APP.mBookShelfHandler = getHandler();
    }

    /**
     * Starts in Normal mode with a full refresh.
     */
    private void initShelfStatus() {
        shelfMode = ShelfMode.Normal;
        refreshShelf();
    }

    /** The shelf page shows or hides (resume, pause, its tab): the banner turns, a pending gift shows. */
    public void setPageVisible(boolean visible) {
        // The head knows whether the page is on screen; becoming visible also shows a pending
        // gift.
        if (headLayout != null) {
            headLayout.setPageVisible(visible);
        }
        if (visible) {
            mPresenter.showPendingGift();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setPageVisible(!hidden);
    }

    /** A tap on the shelf's tab while it is shown. */
    @Override
    public void onSmoothScrollToTop() {
        onTabClick();
    }

    /**
     * The handler is unpublished only if it is still this fragment's, so a newer shelf's handler
     * is not cleared; the voice listener is removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (APP.mBookShelfHandler == getHandler()) {
            APP.mBookShelfHandler = null;
        }
        VoiceManager.getInstance().removeListener(playerListener);
    }

    /**
     * Back closes an open folder first, then leaves edit mode; only in Normal mode with no folder
     * open does the superclass handle it.
     */
    @Override
    public boolean onBackPress() {
        if (isFolderShown()) {
            finishDragToFolder(null, null);
            return true;
        }
        if (shelfMode != ShelfMode.Normal) {
            applyShelfMode(ShelfMode.Normal, null, null);
            return true;
        }
        return super.onBackPress();
    }

    /**
     * Only the search item is handled; it opens the search plugin.
     */
    private boolean handleActionBarItem(android.view.MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.actionbar_bookshelf_search) {
            return PluginFactory.launchSearchPlugin(getActivity(), 1);
        }
        return false;
    }

    /**
     * Redraws the grid's children.
     */
    private void refreshDecoration() {
        if (gridShelf != null) {
            gridShelf.invalidateViews();
        }
    }

    /** With no book on the shelf, a line that leads to the store (tab 1). */
    private void showBookCityTip() {
        boolean empty = BookShelfManager.getInstance().getCells().isEmpty();
        // A shelf with books, or no root, removes the tip.
        if (!empty || rootLayout == null) {
            releaseEmptyLayout();
            return;
        }
        if (emptyLayout == null) {
            // Inflated against rootLayout for its params but not attached; the attach happens
            // below.
            emptyLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bookshelf_empty_layout, rootLayout, false);
            emptyLayout.findViewById(R.id.bookshelf_empty_go_store).setOnClickListener(v -> {
                if (getActivity() instanceof ActivityBookShelf) {
                    ((ActivityBookShelf) getActivity()).selectTab(ActivityBookShelf.TAB_STORE);
                }
            });
        }
        // Attached only once.
        if (emptyLayout.getParent() == null) {
            rootLayout.addView(emptyLayout);
        }
    }

    /**
     * Just runs the empty-shelf check again.
     */
    private void closeBookCityWindow() {
        showBookCityTip();
    }

    /**
     * Data first, then the counts and labels, then the empty-shelf tip, so the tip sees the
     * current cells.
     */
    private void refreshShelf() {
        refreshAdapter();
        refreshSelectionState();
        showBookCityTip();
    }

    /**
     * Rebuilds the adapter's data.
     */
    private void refreshAdapter() {
        if (mShelfAdapter != null) {
            mShelfAdapter.refresh();
        }
    }

    /**
     * true rebuilds the data; false only redraws the data the adapter already has.
     */
    private void notifyShelfChanged(boolean reload) {
        if (reload) {
            refreshAdapter();
        } else if (mShelfAdapter != null) {
            mShelfAdapter.notifyDataSetChanged();
        }
    }

    /** A download of the book at that path went on: the shelf shows its new state. */
    private void markNewChapter(String bookPath, boolean notify) {
        // The adapter is refreshed only when the path is a book in the database.
        if (DBAdapter.getInstance().queryBook(bookPath) != null) {
            refreshAdapter();
        }
    }

    /** Opens the selected book: a comic in the comic reader, any other book in the reader's activity by its path. */
    private void launchBook(boolean anim, boolean fromRecover) {
        // No selection or no activity means nothing opens.
        if (selectedHolder == null || getActivity() == null) {
            return;
        }
        // A book known to the database is marked as opened before the reader starts.
        BookItem item = DBAdapter.getInstance().queryBook(selectedHolder.bookPath);
        if (item != null) {
            ShelfDataManager.getInstance().markOpened(item);
        }
        Intent intent;
        // The comic type gets its intent from CartoonUtil; every other type opens in the TXT
        // reader by path.
        if (selectedHolder.fileType == com.torbedor.iReader.cartoon.CartoonUtil.BOOK_TYPE_CARTOON) {
            intent = com.torbedor.iReader.cartoon.CartoonUtil.getOpenIntent(getActivity(), selectedHolder.bookId, selectedHolder.bookName);
        } else {
            intent = new Intent(getActivity(), com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT.class);
            intent.putExtra(com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT.KEY_BOOK_PATH, selectedHolder.bookPath);
        }
        startActivity(intent);
        // The slide transition is used only when anim is true; the automatic reopen on restore
        // passes false.
        if (anim) {
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.options_panel_out);
        }
    }

    /**
     * Optionally scrolls the head to the top, and leaves edit mode if the shelf is in it.
     */
    private void resetShelfView(boolean toTop, ShelfActionListener listener) {
        if (shelfHeadParent != null && toTop) {
            shelfHeadParent.scrollTo(0, 0);
        }
        if (shelfMode != ShelfMode.Normal) {
            applyShelfMode(ShelfMode.Normal, null, listener);
        }
    }

    /**
     * Created once, invisible, at book size on rootLayout; releaseOpenBookView nulls it again
     * later.
     */
    private void ensureOpenBookView() {
        if (openBookView == null) {
            openBookView = new OpenBookView(getActivity());
            openBookView.setVisibility(View.INVISIBLE);
            rootLayout.addView(openBookView, new FrameLayout.LayoutParams(BookImageView.bookWidth, BookImageView.BOOK_HEIGHT));
        }
    }

    /**
     * Stops the animation, hides the view and releases it.
     */
    private void endBookExitAnim(boolean hide, boolean animate) {
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
            releaseOpenBookView();
        }
    }

    /**
     * Shows the container and reserves its margin.
     */
    private void showShelfAd() {
        showAdContainer();
    }

    /**
     * Hides the container and removes its margin.
     */
    private void onShelfAdInvalid() {
        hideAdContainer();
    }

    /** With the ad-free privilege the shelf shows no ad. */
    private void handlePrivilegeCheck() {
        // Checked on every resume.
        if (privilege.PrivilegeManager.getInstance().isAvailable(false)) {
            hideAdContainer();
        }
    }

    private void showBookDetail() {
        // Only exactly one selected book opens the detail dialog; that book is the selection's
        // only value.
        if (ShelfManager.getInstance().getSelectedCount() == 1) {
            bookDetailHelper = new BookDetailHelper(getActivity());
            bookDetailDialog = bookDetailHelper.show(ShelfManager.getInstance().getSelectedBooks().values().iterator().next());
        }
    }

    // -- edit mode --

    /** Enters edit mode (holder selected) or, for Normal, leaves it after the bars slide out. */
    private void applyShelfMode(ShelfMode mode, BookItemHolder holder, ShelfActionListener listener) {
        // Leaving edit mode while the bottom bar shows slides both bars out, and exitEditMode runs
        // after the slide; otherwise it runs now. Entering stores the mode in both places, selects
        // the holder, builds the bars and calls the listener right away.
        if (mode == ShelfMode.Normal) {
            if (bottomBar != null && bottomBar.isShown()) {
                hideAllBars(listener, false);
            } else {
                exitEditMode(listener);
            }
            return;
        }
        shelfMode = mode;
        ShelfManager.getInstance().setShelfMode(mode);
        ShelfManager.getInstance().addSelected(holder);
        refreshEditState();
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * The mode and selection are reset before the bars are released, and the shelf refreshes after
     * that. With bottomBar null by then, refreshSelectionState does nothing. An open folder leaves
     * its edit look.
     */
    private void exitEditMode(ShelfActionListener listener) {
        shelfMode = ShelfMode.Normal;
        ShelfManager.getInstance().setShelfMode(ShelfMode.Normal);
        ShelfManager.getInstance().reset();
        if (bottomBar != null) {
            BookSHUtil.releaseView(bottomBar);
            bottomBar = null;
        }
        if (bottomBar2 != null) {
            BookSHUtil.releaseView(bottomBar2);
            bottomBar2 = null;
            titleBar = null;
        }
        refreshShelf();
        ViewGridFolder folder = getCurrentFolderGrid();
        if (folder != null && isFolderShown()) {
            folder.setEditMode(false);
            refreshSelectAllText();
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    /** The edit bars: actions at the bottom, the selection's title with select-all and done at the top. */
    private void resetBottomBars() {
        // Each bar is created once per edit session and slides in when it is made. The bottom bar
        // carries the actions, and the top bar carries the title, select-all and done.
        if (bottomBar == null) {
            bottomBar = new BottomRelativeLayout(getActivity(), topBarClickListener);
            getActivity().addContentView(bottomBar, new FrameLayout.LayoutParams(-1, editBarHeight, Gravity.BOTTOM));
            AnimHelper.translate(bottomBar, 1, 0, 1, 0, 1, 1, 1, 0, animDuration, null);
        }
        bottomBar.setVisibility(View.VISIBLE);
        if (bottomBar2 == null) {
            bottomBar2 = new LinearLayout(getActivity());
            bottomBar2.setBackgroundResource(R.drawable.bookshelf_edit_bar_bg);
            titleBar = new TitleBar(getActivity());
            titleBar.setRight(getString(R.string.bookshelf_edit_done), topBarClickListener);
            titleBar.getRightView().setId(R.id.bookshelf_edit_done);
            // On a transparent status bar the top bar grows by its height and pads its content
            // below it.
            int top = ((ActivityBase) getActivity()).isTransparentStatusBarAble() ? Util.getStatusBarHeight() : 0;
            bottomBar2.setPadding(0, top, 0, 0);
            bottomBar2.addView(titleBar, new LinearLayout.LayoutParams(-1, editBarHeight));
            getActivity().addContentView(bottomBar2, new FrameLayout.LayoutParams(-1, editBarHeight + top, Gravity.TOP));
            // Slides down from above as it appears.
            AnimHelper.translate(bottomBar2, 1, 0, 1, 0, 1, -1, 1, 0, animDuration, null);
        }
        bottomBar2.setVisibility(View.VISIBLE);
    }

    /** The edit bar's select-all; it is the select-all the edit state shows unless a folder (with its own) is open. */
    private void showSelectAllView() {
        // The title bar's left view is given the select-all id for topBarClickListener. It becomes
        // mSelectAllView unless a folder is open, where the folder's own control is kept.
        if (titleBar != null) {
            titleBar.setLeft(getString(R.string.public_select_all), topBarClickListener);
            titleBar.getLeftView().setId(R.id.bookshelf_edit_select_all);
            if (!isFolderShown()) {
                mSelectAllView = titleBar.getLeftView();
            }
        }
    }

    /**
     * Shows the cancel label when everything is selected, and the selected count or selected_book
     * as the title.
     */
    private void updateSelectAllTitle(boolean allSelected) {
        if (titleBar != null) {
            titleBar.getLeftView().setText(allSelected ? R.string.public_cancel_select_all : R.string.public_select_all);
            int size = ShelfManager.getInstance().getSelectedCount();
            titleBar.setTitle(size > 0 ? getResources().getString(R.string.fold_selected_num, size)
                    : getResources().getString(R.string.selected_book));
        }
    }

    /** The folder's select-all: shown while editing, and "cancel" once all its books are selected. */
    private void refreshSelectAllText() {
        // Runs only for an open folder. All counts as selected only when the folder has cells and
        // the first book of each cell is selected. For example, 3 cells with 2 selected keeps the
        // select-all label, and an empty folder does too.
        if (mSelectAllView == null || !isFolderShown()) {
            return;
        }
        ViewGridFolder folder = getCurrentFolderGrid();
        boolean all = folder != null && folder.getAdapter() != null && folder.getAdapter().getCount() > 0;
        if (folder != null) {
            ShelfAdapter adapter = (ShelfAdapter) folder.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (!ShelfManager.getInstance().isSelected(adapter.getItem(i).books.get(0))) {
                    all = false;
                }
            }
        }
        mSelectAllView.setText(all ? R.string.public_cancel_select_all : R.string.public_select_all);
        // Hidden in Normal mode.
        mSelectAllView.setVisibility(shelfMode == ShelfMode.Normal ? View.GONE : View.VISIBLE);
    }

    /**
     * Any folder check change refreshes the counts and the shelf.
     */
    private void onFolderItemSelected(int position, boolean checkState) {
        refreshSelectionState();
        refreshAdapter();
    }

    /** Selects all the shelf's books, or none when all are selected. */
    private void toggleSelectAll() {
        // Compares the count with the shelf total. For example, 10 of 10 selected leaves nothing
        // selected after the reset; 7 of 10 resets and then adds every book in every cell.
        boolean all = ShelfManager.getInstance().getSelectedCount() == BookShelfManager.getInstance().getBookCount();
        ShelfManager.getInstance().reset();
        if (!all) {
            for (ShelfAdapter.Cell cell : BookShelfManager.getInstance().getCells()) {
                for (BookItemHolder holder : cell.books) {
                    ShelfManager.getInstance().addSelected(holder);
                }
            }
        }
        mShelfAdapter.notifyDataSetChanged();
        refreshSelectionState();
    }

    /** Selects all the open folder's books, or none when all are selected. */
    private void toggleFolderSelectAll() {
        // Acts only in edit mode with an open folder. The label decides: cancel removes every book
        // of the folder from the selection, and select-all adds them, so the label must be
        // current.
        ViewGridFolder folder = getCurrentFolderGrid();
        if (folder == null || shelfMode == ShelfMode.Normal) {
            return;
        }
        ShelfAdapter adapter = (ShelfAdapter) folder.getAdapter();
        boolean all = getString(R.string.public_cancel_select_all).contentEquals(mSelectAllView.getText());
        for (int i = 0; i < adapter.getCount(); i++) {
            for (BookItemHolder holder : adapter.getItem(i).books) {
                if (all) {
                    ShelfManager.getInstance().removeSelected(holder);
                } else {
                    ShelfManager.getInstance().addSelected(holder);
                }
            }
        }
        adapter.notifyDataSetChanged();
        onFolderItemSelected(-1, !all);
    }

    /** Deletes the selected books from the shelf (message 201 shows the progress, 202 leaves edit mode). */
    private void deleteSelectedBooks() {
        // With nothing selected, nothing happens. Message 201 is queued first and 202 last, and
        // the handler runs them after this method returns.
        if (ShelfManager.getInstance().getSelectedCount() == 0) {
            return;
        }
        getHandler().sendEmptyMessage(201);
        for (BookItemHolder holder : new ArrayList<>(ShelfManager.getInstance().getSelectedBooks().values())) {
            DBAdapter.getInstance().deleteBook(holder.id);
        }
        // An open folder is closed after the books are deleted.
        if (isFolderShown()) {
            finishDragToFolder(null, null);
        }
        getHandler().sendEmptyMessage(202);
    }

    /** Moves the selected books into the folder (out of their folders for the shelf's own class), then leaves edit mode. */
    private void moveSelectedTo(String className) {
        // Moves every selected book to the class, then leaves edit mode. If the move panel shows,
        // this happens after it slides out; otherwise it happens right away.
        for (BookItemHolder holder : new ArrayList<>(ShelfManager.getInstance().getSelectedBooks().values())) {
            DBAdapter.getInstance().updateBookClass(holder.id, className);
        }
        ShelfActionListener done = new ShelfActionListener() {
            @Override
            public void onStart2() {
            }

            @Override
            public void onFinish() {
                applyShelfMode(ShelfMode.Normal, null, null);
            }
        };
        if (shelfFrame != null && shelfFrame.isShown()) {
            hideShelfFrame(false, done);
        } else {
            done.onFinish();
        }
    }

    // -- folders --

    private boolean isFolderShown() {
        return dragFrame != null && dragFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * True only while the add-folder dialog is showing.
     */
    private boolean isFolderDialogShown() {
        return dialog != null && dialog.isShowing();
    }

    /** Opens the folder over the shelf; an open folder is shown again under that name (after a rename). */
    private void openFolder(String className) {
        // currentClassName is set before any branch. An open folder only rebuilds its pager at
        // this class.
        currentClassName = className;
        if (isFolderShown()) {
            initFolderPager(className);
            return;
        }
        // The overlay is built when needed; the pager is set up before showFolderLayout, which
        // needs its views.
        if (dragFrame == null) {
            initFolderView();
        }
        attachFolderLayout();
        initFolderPager(className);
        showFolderLayout();
    }

    /** The folder overlay with its rename field: done on the keyboard or a tap on the panel renames. */
    private void initFolderView() {
        // Builds the overlay and wires the rename field: the text watcher, done on the keyboard
        // (commit, then end), and the clear button.
        createFolderView();
        if (searchEdit == null) {
            return;
        }
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitFolderRename();
                endFolderRename();
                return true;
            }
            return false;
        });
        clearSearchView.setOnClickListener(topBarClickListener);
    }

    private void attachFolderLayout() {
        // Added only while detached, to the host's container or the decor view.
        if (dragFrame != null && dragFrame.getParent() == null) {
            ViewGroup root = folderDelegate == null ? null : folderDelegate.getContainer();
            if (root == null) {
                root = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            root.addView(dragFrame);
        }
    }

    /**
     * Hides an open overlay and the dim view without releasing them.
     */
    private void hideFolderView() {
        if (isFolderShown()) {
            dragFrame.setVisibility(View.INVISIBLE);
            setBlurVisible(false);
        }
    }

    /**
     * Pages are found by their position as view id; no pager, or a page that is not a folder grid,
     * gives null.
     */
    private ViewGridFolder getCurrentFolderGrid() {
        if (folderPager == null) {
            return null;
        }
        View view = folderPager.findViewById(folderPager.getCurrentItem());
        return view instanceof ViewGridFolder ? (ViewGridFolder) view : null;
    }

    /**
     * Replaces the current page's cells with the class's cells; refresh also updates the
     * select-all label.
     */
    private void loadFolderBooks(String className, boolean refresh) {
        ViewGridFolder folder = getCurrentFolderGrid();
        if (folder != null && folder.getAdapter() instanceof ShelfAdapter) {
            ((ShelfAdapter) folder.getAdapter()).setCells(FolderPagerAdapter.cells(className));
        }
        if (refresh) {
            refreshSelectAllText();
        }
    }

    /** A book dragged out of the folder goes back onto the shelf. */
    private void moveToFolder(BookItemHolder bookHolder, BookDragView bookDragView) {
        // The book goes back to the shelf's own class; a null holder changes nothing.
        if (bookHolder != null) {
            DBAdapter.getInstance().updateBookClass(bookHolder.id, DBAdapter.CLASS_SHELF);
        }
    }

    /** A folder left without books goes from the shelf. */
    private void deleteEmptyFolder(BookItemHolder bookHolder) {
        // Shelf-type classes are never deleted; any other open class is deleted once no books are
        // left in it.
        if (currentClassName != null && !DBAdapter.isFolderTypeBookShelf(currentClassName)
                && DBAdapter.getInstance().queryBooksByClass(currentClassName).isEmpty()) {
            DBAdapter.getInstance().deleteClass(currentClassName);
        }
    }

    /**
     * The grid is detached from its adapter before showFolderOnlyGrid sets a new one.
     */
    private void releaseFolderOnlyGrid() {
        if (editBar2 != null) {
            ViewGridMoveToFolder grid = (ViewGridMoveToFolder) editBar2.findViewById(R.id.floder_only_grid_view);
            grid.setAdapter(null);
        }
    }

    /**
     * Both flags are cleared each time the move panel opens.
     */
    private void clearFolderOnlyState() {
        isBusy = false;
        isMenuOpened = false;
    }

    /** Asks for a new folder's name (at most 10 characters, not taken) and moves the selected books into it. */
    private void showAddFolderDialog(android.support.v4.app.FragmentActivity activity) {
        // Only one dialog at a time. The OK button ignores an empty or taken name and leaves the
        // dialog open; a valid name dismisses it, stores the class and moves the selection into
        // it.
        if (activity == null || isFolderDialogShown()) {
            return;
        }
        View root = LayoutInflater.from(activity).inflate(R.layout.bookshelf_add_folder_dialog, null);
        final EditText nameEdit = (EditText) root.findViewById(R.id.bookshelf_add_folder_name);
        // At most 10 characters, the same limit as renaming.
        Util.limitInputLength(nameEdit, 10);
        dialog = ZYDialog.newDialog(activity).setRootView(root).setGravity(Gravity.CENTER).create();
        root.findViewById(R.id.bookshelf_add_folder_cancel).setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.bookshelf_add_folder_ok).setOnClickListener(v -> {
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name) || isFolderNameTaken(name)) {
                return;
            }
            dialog.dismiss();
            DBAdapter.getInstance().insertClass(name);
            moveSelectedTo(name);
        });
        dialog.show();
    }

    // -- the dim view behind the overlays --

    private void ensureBlurView() {
        // Created once and added to rootLayout above the children that already exist, hidden until
        // needed.
        if (shelfImage == null) {
            shelfImage = new ImageView(getActivity());
            shelfImage.setVisibility(View.GONE);
            rootLayout.addView(shelfImage, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    private void createBlurBackground() {
        ensureBlurView();
        // A flat shadow color stretched over the whole view.
        shelfImage.setImageResource(R.color.bookshelf_shadow_color);
        shelfImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Does nothing before the dim view exists.
     */
    private void setBlurVisible(boolean visible) {
        if (shelfImage != null) {
            shelfImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // -- listeners --

    private final ViewShelfHeadParent.HeadChangedListener headParentListener = scrollY -> {
        // A head pulled down (guide) settles back step by step.
        if (scrollY < 0 && !getHandler().hasMessages(70100)) {
            isHeadGuiding = true;
            // Starts the settle chain only when none is queued; settleHeadScroll keeps it running
            // until the head is back.
            getHandler().sendEmptyMessageDelayed(70100, 10);
        }
    };

    /**
     * In edit mode a tap toggles the cell, and only the main grid updates the counts. In Normal
     * mode a folder cell opens the folder, and a book is stored in selectedHolder and opened
     * through message 203 after the plugin check.
     */
    private final ViewGridBookShelf.OnBookItemClickListener bookItemClickListener = (grid, view, position) -> {
        ShelfAdapter adapter = (ShelfAdapter) grid.getAdapter();
        if (shelfMode != ShelfMode.Normal) {
            adapter.toggleSelected(position);
            if (grid == gridShelf) {
                refreshSelectionState();
            }
            return;
        }
        if (view.isFolder()) {
            openFolder(view.getFolderName());
            return;
        }
        selectedHolder = view.getHolder();
        getHandler().sendEmptyMessage(203);
    };

    /**
     * Ignored in edit mode by returning false. Otherwise every plugin listener is told first, edit
     * mode starts with the cell's holder selected, and every holder in the cell is added.
     */
    private final ViewGridBookShelf.ILongClickListener longClickListener = (grid, view, position) -> {
        if (shelfMode != ShelfMode.Normal) {
            return false;
        }
        for (PluginRely.IPluginShelfLongClickListener l : pluginLongClickListeners) {
            l.onShelfLongClick();
        }
        applyShelfMode(ShelfMode.Edit_Normal, view.getHolder(), null);
        for (BookItemHolder holder : view.holders) {
            ShelfManager.getInstance().addSelected(holder);
        }
        // A long press in a folder grid also redraws that grid and its select-all label.
        if (grid != gridShelf) {
            ((ShelfAdapter) grid.getAdapter()).notifyDataSetChanged();
            refreshSelectAllText();
        }
        mShelfAdapter.notifyDataSetChanged();
        refreshSelectionState();
        return true;
    };

    /**
     * A book dropped out of a folder closes the folder and moves the book to the shelf.
     */
    private final ViewGridBookShelf.IDismissFolderListener dragDropListener = (holder, dragView) -> finishDragToFolder(holder, dragView);

    /**
     * A tap on the dim area of the move panel closes the panel; a tap on the folder overlay's dim
     * area closes the folder.
     */
    private final BookShelfFrameLayout.IClickShadowAreaListener dragOverlayListener = frame -> {
        if (frame == shelfFrame) {
            hideShelfFrame(false, null);
        } else {
            finishDragToFolder(null, null);
        }
    };

    /**
     * Every bar button routes here by view id; the ids come from resetBottomBars,
     * showSelectAllView and the inflated layouts.
     */
    private final View.OnClickListener topBarClickListener = v -> {
        int id = v.getId();
        if (id == R.id.bookshelf_edit_done) {
            applyShelfMode(ShelfMode.Normal, null, null);
        } else if (id == R.id.bookshelf_edit_select_all) {
            toggleSelectAll();
        } else if (id == R.id.bookshelf_edit_delete) {
            deleteSelectedBooks();
        } else if (id == R.id.bookshelf_edit_move) {
            // The move panel opens only with a selection; it is built, given its margin and filled
            // in that order.
            if (ShelfManager.getInstance().getSelectedCount() > 0) {
                ensureFolderOnlyLayout();
                updateFolderOnlyMargin();
                showFolderOnlyGrid(ShelfManager.getInstance().getSelectedCount());
            }
        } else if (id == R.id.folder_only_top_bar) {
            hideShelfFrame(false, null);
        } else if (id == R.id.tv_folder_name) {
            beginFolderRename();
        } else if (id == R.id.tv_folder_select_all) {
            toggleFolderSelectAll();
        } else if (id == R.id.iv_folder_name) {
            // Clearing the text makes the watcher hide the clear button.
            searchEdit.setText("");
        } else if (id == R.id.bookshelf_folder_ll) {
            // A tap on the folder panel during a rename commits the name, then ends the rename.
            commitFolderRename();
            endFolderRename();
        }
    };

    private final android.widget.AdapterView.OnItemClickListener shelfItemClickListener = (parent, view, position, id) -> {
        FolderOnlyGridAdapter adapter = (FolderOnlyGridAdapter) parent.getAdapter();
        // The new-folder cell asks for a name; any other cell moves the selection into its class.
        if (adapter.isNewFolder(position)) {
            showAddFolderDialog(getActivity());
        } else {
            moveSelectedTo(adapter.getItem(position));
        }
    };

    private final android.text.TextWatcher searchTextWatcher = new android.text.TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            // The clear button shows for any non-empty text and is hidden otherwise.
            if (clearSearchView != null) {
                clearSearchView.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    /** The book read aloud changed: the shelf marks it. */
    private class ReadPlayerListener implements VoiceStateListener {
        /**
         * Forwards each play change to updateBookPlayState, which moves the work to the UI thread.
         */
        @Override
        public void onPlayStateChanged(int bookId, boolean playing) {
            updateBookPlayState(bookId, playing);
        }
    }
}
