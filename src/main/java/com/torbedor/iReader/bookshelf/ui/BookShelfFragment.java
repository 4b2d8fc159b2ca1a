package com.torbedor.iReader.bookshelf.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfItem;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.CloudBookManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.chap.ReadChapterManager;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.ShelfSignCallback;
import com.torbedor.iReader.sign.SignHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfBannerPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.HashSet;
import java.util.Map;

public class BookShelfFragment extends BaseFragment<BookShelfBannerPresenter> implements ShelfSignCallback {

    private FrameLayout rootLayout;
    private ZYToolbar toolbar;

    private ViewHeadLayout headLayout;
    private BookShelfFrameLayout shelfFrame;
    private TextView hintText;
    private ImageView shelfImage;
    private View emptyView;
    private View bottomBarView;
    private RelativeLayout bottomLayout;
    private TextView countText;

    private ViewGridBookShelf gridShelf;
    private FolderViewPager folderPager;
    private OpenBookView openBookView;
    private ViewShelfHeadParent shelfHeadParent;
    private BookShelfFrameLayout folderFrame;
    private ShelfItem dragHolder;
    FolderPagerAdapter folderPagerAdapter;
    private android.view.MenuItem searchMenuItem;
    private ReadTimeLayout readTimeLayout;
    private AdProxy adProxy;
    private IAdView adView;
    private FrameLayout adContainer;
    private SignHelper signHelper;

    private Point firstPoint;
    private int frameWidthPx;
    private int editBarHeight;
    private int lastScrollY;

    protected ZYDialog dialog, secondaryDialog;
    private ProgressDialogHelper progressDialogHelper;
    private String currentClassName; // 当前显示的文件夹的className
    protected WindowControl windowControl;

    private long longAnimDuration = 250L;
    private long shortAnimDuration = 150L;

    private static final Object sLock = new Object();

    private static final int sPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int sPaddingMedium = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int sFooterHeight = Util.dipToPixel2(APP.getAppContext(), 52);
    private static final int sPaddingTiny = Util.dipToPixel2(APP.getAppContext(), 5);
    private static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners = new HashSet<PluginRely.IPluginShelfLongClickListener>();

    public static void addPluginLongClickListener(PluginRely.IPluginShelfLongClickListener listener) {
        if (listener != null) {
            pluginLongClickListeners.add(listener);
        }
    }

    /**
     * 书架状态
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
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


    private boolean isHeadGuiding = false;
    private boolean isAllSelected = false;
    private boolean isNeedRefresh = false;

    public BookShelfFragment() {
        BookShelfBannerPresenter presenter = new BookShelfBannerPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 25:
                scrollToTopAndRefresh();
                break;
            case 116:
                showUpdateCountResult(msg);
                break;
            case 121:
            // Both download-info codes expect a Bundle carrying a DOWNLOAD_INFO under
            // "downloadInfo". The cast and field read are unchecked, so a message without it fails
            // here.
            case 920021: {
                Bundle data = msg.getData();
                DOWNLOAD_INFO downinfo = (DOWNLOAD_INFO) data
                        .getSerializable("downloadInfo");
                String mBook = downinfo.filePathName;
                markNewChapter(mBook, false);
            }
            break;
            case 122:
            case 920022: {
                onBookDownloadDone(msg);
            }
            break;
            case 123:
            case 920026: {
                String msgInfo = (String) msg.obj;
                String bookTitle = FILE.getNameNoPostfix(msgInfo);
                APP.showToast(bookTitle + getResources().getString(R.string.download_complete));
            }
            break;
            case 124:
            case 920024: {
                BookShelfManager.getInstance().reload();
                refreshAdapter();
            }
            break;
            // 书架批量删除
            case 201: {
                String deleteInfo = APP.getString(R.string.tip_bookshelf_removeAll_book);
                showProgressDialog(deleteInfo, null);
            }
            break;
            case 202: {
                applyShelfMode(ShelfMode.Normal, null, null);
                // Leaving edit mode comes first so the shelf is back to Normal before the progress
                // dialog opened by code 201 is dismissed.
                progressDialogHelper.dismissDialog();
            }
            break;
            case 203:
                openBookAfterPluginCheck();
                break;
            case 204:
            case 3003:
            case 910030:
                break;
            case 207:
                refreshShelf();
                progressDialogHelper.dismissDialog();
                break;
            case 208: {
                String msgdesc = (String) msg.obj;
                showProgressDialog(msgdesc, null);
            }
            break;
            case 3002: {
                refreshShelf();
            }
            break;
            case 3004: {
                refreshShelf();
            }
            break;
            case 8005: {
                if (folderFrame != null && folderFrame.isShown()) {
                    loadFolderBooks(currentClassName, true);
                }
                refreshShelf();
            }
            break;
            case 10010: {
                if (folderFrame != null && folderFrame.isShown()) {
                    loadFolderBooks(currentClassName, true);
                }
                refreshShelf();
            }
            break;
            // No break after the toast: this case falls through into the 10110–10112 group, so
            // adding a book to the shelf also refreshes it. Inserting a break would leave the
            // shelf stale.
            case 920006: {
                APP.showToast(getString(R.string.add_bookshelf_succ));
            }
            case 10110:
            case 10111:
            case 10112:
                refreshShelf();
                break;
            case 70100:
                settleHeadScroll();
                break;

            // 展示广告
            case 200001: {
                Bundle msgObj = (Bundle) msg.obj;
                String adShowPositionId = msgObj.getString("position_id");
                // The "position_id" value is dereferenced without a null check, and the comparison
                // is case-insensitive because of toUpperCase. Only the "SHELF" slot is handled by
                // this fragment.
                if (adShowPositionId.toUpperCase().equals("SHELF")) {
                    Bundle b = new Bundle();
                    b.putString("position_id", "SHELF");
                    // The proxy is asked again with a fresh Bundle so that a show event for the
                    // slot does not bypass the proxy's own current decision.
                    if (adProxy.isShowAd(b)) {
                        showShelfAd();
                    }
                }
            }
            break;
            // 广告源无效
            case 200002:
                // The failure message is ignored until the head parent exists, because the
                // invalid-ad handling changes the shelf layout.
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
            case 920045:
                endBookExitAnim(true, false);
                break;
            case 1111113: {
                SoftUpdateManager.checkUpdate(this);
            }
            break;
            case 1111115: {
                handleBookShelfInfo(msg);
            }
            break;

            default:
                ret = false;
                break;
        }
        // Returns true when a case above consumed the message. Only unrecognised codes reach the
        // base fragment's handler; codes 204, 3003 and 910030 are deliberately swallowed here with
        // no action.
        return ret || super.handleMessage(msg);
    }


    /**
     * 回到列表顶部并刷新
     */
    private void scrollToTopAndRefresh() {
        refreshShelf();
        resetShelfView(true, null);
        // The scroll is delayed 300 ms so the refresh and view reset above can rebuild the grid
        // before it is scrolled. Scrolling immediately could act on the old children.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridShelf.smoothScrollToPosition(0);
            }
        }, 300L);
    }

    private void settleHeadScroll() {
        // Only a negative scroll, meaning a head pulled down during the guide, is settled.
        // Otherwise nothing happens and no further 70100 is posted.
        int scrolly = shelfHeadParent.getScrollY();
        if (scrolly < 0) {
            // Within one small step of the top, it snaps to 0 and ends guide mode. Example: with a
            // step of 8 dp, a scrollY of -5 dp snaps, while -20 dp takes two more steps of 8 dp
            // and then snaps from -4 dp.
            if (scrolly >= -sPaddingSmall) {
                shelfHeadParent.scrollTo(0, 0);
                isHeadGuiding = false;
                shelfHeadParent.setGuideMode(false);
                // 记录：下拉引导完成
                SPHelper.getInstance().setBoolean("guideHeadRecommend", true);
            } else {
                // 逐步回滚头部，直到回到顶部
                shelfHeadParent.scrollBy(0, sPaddingSmall);
                // Re-posting the same code every 10 ms makes this a handler-driven animation loop.
                // It stops only through the snap branch above or when scrollY is no longer
                // negative.
                getHandler().sendEmptyMessageDelayed(70100, 10);
            }
        }
    }


    /**
     * 检查是否安装了所需插件，没有安装时给出提示，否则打开书籍
     */
    private void openBookAfterPluginCheck() {
        // Type 12 needs the PDF plugin and office types need the office plugin. Without them the
        // reader is not launched; the user is prompted instead.
        if (selectedHolder != null && selectedHolder.fileType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
            CaptureLauncher.promptPdfPlugin();
        } else if (selectedHolder != null && FileItem.isOffice(selectedHolder.fileType)
                && !PluginFactory.createPlugin("plugin_office").isInstall(0, false)) {
            CaptureLauncher.promptOfficePlugin();
        } else {
            launchReader(true);
        }
    }

    /**
     * 书籍下载完成，刷新书架
     */
    private void onBookDownloadDone(Message msg) {
        // The temporary cloud download entry is finished before the path check below, so it is
        // released whether or not the final file exists.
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
        // The shelf is refreshed only when the reported path is not an existing file. When a
        // folder is open, its contents are reloaded too, so both views stay in step.
        if (!StringUtil.isExistingFile(bookFilePath)) {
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
        // A missing or non-Integer obj is treated as zero updates.
        int count = 0;
        if (msg.obj instanceof Integer) {
            count = (Integer) msg.obj;
        }
        final int countTemp = count;
        // Without the refresh bar in the toolbar, there is no result to animate. The adapter is
        // refreshed only when something changed.
        if (emptyView == null || emptyView.getParent() == null) {
            // 没有显示刷新提示时，有更新结果则刷新书架
            if (count > 0) {
                refreshAdapter();
            }
            return;
        }
        Animation a1 = new AlphaAnimation(1.f, 0.0f);
        a1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap is posted rather than done inside onAnimationEnd. The bar is re-checked
                // because hideRefreshRunnable may have removed it meanwhile.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (emptyView != null && emptyView.getParent() != null) {
                            bottomBarView.clearAnimation();
                            bottomBarView.setVisibility(View.GONE);
                            countText.setVisibility(View.VISIBLE);

                            AnimationSet as = new AnimationSet(false);
                            Animation a1 = new TranslateAnimation(Util.dipToPixel(getContext(), 60), 0, 0, 0);
                            as.addAnimation(a1);
                            Animation aa1 = new AlphaAnimation(0.0f, 1.0f);
                            as.addAnimation(aa1);
                            as.setDuration(300);
                            countText.startAnimation(as);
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

        bottomBarView.startAnimation(a1);

        // The bar is taken down 2 s after the result animation starts. This runnable also clears
        // isNeedRefresh, which re-enables tab-click refresh.
        getHandler().postDelayed(hideRefreshRunnable, 2000);
    }


    /**
     * 书架信息返回，计算打开书籍动画的起点
     */
    private void handleBookShelfInfo(Message msg) {
        // obj must be a ShelfItem; it is kept as dragHolder for the open-book animation.
        dragHolder = (ShelfItem) msg.obj;
        ensureOpenBookView();
        // 非时间排序,并且有该书籍时才设置书籍打开动画
        if (!BookSHUtil.isTimeSort() && dragHolder.kind == 1 && dragHolder.enabled && gridShelf != null && gridShelf.getChildCount() > 0) {
            firstPoint = new Point();
            // 判断书籍是否在书架上，在就显示打开效果
            boolean isInShelf = false;
            for (int i = 0; i < gridShelf.getChildCount(); i++) {
                BookImageView mBookImageView = (BookImageView) gridShelf.getChildAt(i);
                // The first holder of each visible cell identifies it. On a match, the animation
                // starts from that cell's on-screen position.
                if (mBookImageView.holders != null && mBookImageView.holders.get(0) != null && (dragHolder.bookPath != null && dragHolder.bookPath.equals(mBookImageView.holders.get(0).bookPath))) {
                    int location[] = getBookViewLocation((BookImageView) mBookImageView);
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
                String bigPath = DBAdapter.getInstance().compareOrderByBookId(dragHolder.bookPath, ((BookImageView) gridShelf.getChildAt(0)).holders.get(0).bookPath);
                if (!TextUtils.isEmpty(bigPath)) {
                    if (bigPath.equals(dragHolder.bookPath)) {
                        firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.hiddenOffset;
                    } else {
                        firstPoint.y = -BookImageView.hiddenOffset;
                    }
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
            // This may run after the bar was already removed. It returns then, so removeView and
            // the fade are not repeated.
            if (emptyView == null || emptyView.getParent() == null) {
                return;
            }
            toolbar.removeView(emptyView);
            emptyView = null;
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
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAdapter();
                                    // isNeedRefresh is cleared only after the read-time fade ends.
                                    // When readTimeLayout is null it is never cleared here, and
                                    // tab-click refresh stays blocked.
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

    private void onTabClick() {
        Map<String, String> trackMap = new ArrayMap<>();
        trackMap.put("page_type", "tab_bar");
        trackMap.put("cli_res_type", "fn_tab");
        trackMap.put("cli_res_id", "0");

        // Refresh is allowed only when the grid permits it and no refresh is pending; otherwise a
        // tab click just scrolls to the top. Network type -1 is treated as offline and aborts
        // before any state is set.
        if (gridShelf.canRefresh() && !isNeedRefresh) {
            if (Device.getNetType() == -1) {
                //无网络给予提示
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            isNeedRefresh = true;
            // The refresh bar is inflated once and reused. It is added to the toolbar only if not
            // already attached, so repeated clicks don't add it twice.
            if (emptyView == null) {
                emptyView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                bottomBarView = emptyView.findViewById(R.id.bookshelf_refresh_load_container);
                countText = (TextView) emptyView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            if (emptyView.getParent() == null) {
                bottomBarView.setVisibility(View.VISIBLE);
                countText.setVisibility(View.GONE);
                readTimeLayout.setVisibility(View.GONE);
                toolbar.addView(emptyView);
            }

            ReadChapterManager.getInstance().setRefreshing(true);
            ReadChapterManager.getInstance().refresh();
            // TAB BAR REFRESH
            trackMap.put("act_type", "refresh");
        } else {
            gridShelf.smoothScrollToPosition(0);
            // TAB BAR TOP
            trackMap.put("act_type", "top");
        }
        BEvent.clickEvent(trackMap, true, null);
    }

    private int[] getBookViewLocation(BookImageView mBookImageView) {
        int location[] = new int[2];
        if (mBookImageView != null) {
            mBookImageView.getLocationInWindow(location);
            int statusBarHeight = 0;
            // Without a transparent status bar, window coordinates include the status bar, so its
            // height is subtracted. The fixed cell offsets are added to target the cover rather
            // than the cell frame.
            if (!((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                statusBarHeight = Util.getStatusBarHeight();
            }
            location[1] = location[1] + BookImageView.topOffset + BookImageView.bottomOffset - statusBarHeight;
            location[0] = location[0] + BookImageView.leftOffset;
        }
        return location;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOG.time("Fragmetn onCreateView");

        // The shared controller is reset to Normal on every view creation so state from a previous
        // view does not leak into the new one.
        ShelfController.getInstance().reset();
        ShelfController.getInstance().setShelfMode(ShelfMode.Normal);

        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(fl);

        shelfHeadParent = new ViewShelfHeadParent(getActivity());
        fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shelfHeadParent.setLayoutParams(fl);

        shelfHeadParent.setHeadChangedListener(headParentListener);
        shelfHeadParent.attachActivity(getActivity());

        rootLayout.addView(shelfHeadParent, fl);

        // The ad must be set up before the other shelf views. It sets the head parent's bottom
        // margin, which the shelf layout depends on.
        loadShelfAd();

        initShelfViews();

        frameWidthPx = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        lastScrollY = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);
        int statusHeight = 0;
        if (getIsImmersive()) {
            statusHeight = Util.getStatusBarHeight();
        }
        headLayout = new ViewHeadLayout(getActivity());
        // Header height = sign layout height + title bar height + default top padding + status bar
        // height (only when immersive). Example: 60 + 48 + 10 + 24 = 142 px.
        fl = new FrameLayout.LayoutParams(-1, lastScrollY + frameWidthPx
                + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding) + statusHeight);
        headLayout.setLayoutParams(fl);

        headLayout.setBannerItemClickListener(mPresenter);

        initHeadBanner();

        shelfHeadParent.addView(headLayout, fl);
        shelfHeadParent.setViewHeadLayout(headLayout);
        shelfHeadParent.setmGridBookShelf(gridShelf);

        toolbar = new ZYToolbar(getActivity());
        toolbar.setBackgroundColor(0);
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.menu_bookshelf_normal);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                return handleActionBarItem(menuItem);
            }
        });

        searchMenuItem = toolbar.getMenu().findItem(R.id.actionbar_bookshelf_search);

        // With a transparent status bar, the toolbar frame, the toolbar top padding and the grid
        // top padding all grow by the status bar height so content sits below it. frameWidthPx is
        // used for the toolbar height further down.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            frameWidthPx += Util.getStatusBarHeight();

            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + Util.getStatusBarHeight(),
                    Util.dipToPixel2(20), toolbar.getPaddingBottom());
            gridShelf.setPaddingTop(gridShelf.getBaseTopPadding() + Util.getStatusBarHeight());
        }
        readTimeLayout = new ReadTimeLayout(getActivity());
        Toolbar.LayoutParams lfParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lfParams.leftMargin = Util.dipToPixel2(20);
        toolbar.addCustomView(readTimeLayout, lfParams);
        readTimeLayout.setReadTimeText(Util.getTodayReadingTime() / 60);

        fl = new FrameLayout.LayoutParams(-1, frameWidthPx);
        rootLayout.addView(toolbar, fl);

        refreshDecoration();
        registerForContextMenu(gridShelf);
        showBookCityTip();
        BookNoteAdapter.setEnabled(true);


        // The pull-down guide is shown only in Normal mode; otherwise the head is reset to its
        // top.
        if (signHelper.shouldGuide() && shelfMode == ShelfMode.Normal) {
            gridShelf.smoothScrollToPosition(0);
            shelfHeadParent.setGuideMode(true);
            shelfHeadParent.expandGuide();
        } else {
            shelfHeadParent.scrollTo(0, 0);
        }
        guideShown = GuideManager.isGuideShown("guide10");
        initShelfExtras();
        initShelfStatus();

        LOG.time("Fragmetn onCreateView End");
        return rootLayout;
    }


    private void loadShelfAd() {
        adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (AdUtil.isShowAd(adProxy, "SHELF")) {
            // The margin is read from layout params set in onCreateView. When they are absent, no
            // ad view is created.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shelfHeadParent.getLayoutParams();
            if (params != null) {
                adView = adProxy.getAdView(getActivity(), getHandler(), "SHELF");
                if (adView != null) {
                    FrameLayout.LayoutParams layoutParams;
                    int adBottomHeight = getResources().getDimensionPixelSize(R.dimen.ad_shelf_end_height);
                    adContainer = new FrameLayout(getActivity());
                    adContainer.setBackgroundResource(R.drawable.ad_book_detail_default);
                    layoutParams = new FrameLayout.LayoutParams(-1, -1);
                    adContainer.addView((View) adView, layoutParams);

                    layoutParams = new FrameLayout.LayoutParams(-1, adBottomHeight);
                    layoutParams.gravity = Gravity.BOTTOM;

                    rootLayout.addView(adContainer, layoutParams);

                    Bundle data = new Bundle();
                    adView.setExtras(data);
                    adView.loadAd();

                    // The margin reserves space for the ad bar. It is reset to 0 and the bar
                    // hidden when the proxy says not to show now. The final margin is stored in
                    // BookShelfManager so other code can read it.
                    params.bottomMargin = adBottomHeight;
                    Bundle b = new Bundle();
                    b.putString("position_id", "SHELF");
                    if (!adProxy.isShowAd(b)) {
                        params.bottomMargin = 0;
                        adContainer.setVisibility(View.GONE);
                    }
                    BookShelfManager.getInstance().adBottomMargin = params.bottomMargin;
                    shelfHeadParent.setLayoutParams(params);
                }
            }
        }

    }

    interface ShelfActionListener {
        void onStart();

        void onFinish();
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only a logged-in user with a session goes to the online account page. Anyone else
            // gets the login screen with request code 28672.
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

    private ShelfAdapter.FolderItemSelectListener folderItemListener = new ShelfAdapter.FolderItemSelectListener() {
        @Override
        public void onFolderItemSelected(int position, boolean checkState) {
            refreshFolderSelected(position, checkState);
        }
    };
}
