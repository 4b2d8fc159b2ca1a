package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anim.AnimHelper;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.sign.ShelfSignCallback;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfBannerPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import listener.BookShelfHost;
import listener.FolderNotifyListener;

// This part of BookShelfFragment covers the folder view: its setup, renaming and
// teardown, the hiding of the edit bars and shelf frame, and the finish of a drag into a folder.
public class BookShelfFragment extends BaseFragment<BookShelfBannerPresenter> implements ShelfSignCallback {

    private static final int sPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);

    private static final int sFooterHeight = Util.dipToPixel2(APP.getAppContext(), 52);

    private BookShelfFrameLayout shelfFrame;

    private ViewGridBookShelf gridShelf;

    private ImageView shelfImage;

    private FolderViewPager folderPager;
    private OpenBookView openBookView; // 打开书籍动画view
    private TitleBar titleBar;
    private GuideHelper guideHelper;
    private EditText searchEdit; // 分类重命名输入框
    private PlayTrendsView playTrendsView;
    private TextView countView; // 分类名字
    private TextView mSelectAllView;
    private TextView infoTextView;
    private TextView folderNameView;
    private View clearSearchView;
    private View editFooterView;
    private View mBottomView;
    private View maskView;
    private BookShelfMenuHelper menuHelper;
    protected WindowControl windowControl;
    private String openFailMessage;
    private BookShelfHost folderDelegate;
    private TextView folderTipView;
    private View groupView;
    private ArrayList<String> classNameList; // 分类列表
    private String currentClassName; // 当前分类的名字
    private boolean isDragging;
    private boolean isMenuOpened;
    private boolean isBusy;
    private int editBarHeight;

    // 弹窗
    protected ZYDialog dialog;
    protected ZYDialog secondaryDialog;

    // 分类模式使用
    FolderPagerAdapter folderPagerAdapter;

    private BottomRelativeLayout bottomBar;
    private LinearLayout editBar;
    private LinearLayout bottomBar2;
    private LinearLayout dragBar;
    private LinearLayout emptyLayout;
    private RelativeLayout editBar2;
    private BookShelfFrameLayout dragFrame;
    private long animDurationLong = 250;
    private long animDuration = 150;
    public ShelfMode shelfMode = ShelfMode.Normal;

    private BookItemHolder selectedHolder = null;

    private boolean animating = false;
    // true while a bar hide animation is running
    private boolean headVisibleFlag = false;

    private ArrayList<MenuItem> mSortMenuItems = null;
    private int animationDelay = 0;

    private FolderNotifyListener classSelectListener = new FolderNotifyListener() {
        @Override
        public void onNotify(String className) {
            BookShelfFragment.this.openFolder(className);
        }
    };

    private ShelfAdapter.OnItemSelectListener folderItemListener = new ShelfAdapter.OnItemSelectListener() {
        @Override
        public void onItemSelect(int index, boolean selected) {
            BookShelfFragment.this.onFolderItemSelected(index, selected);
        }
    };

    interface ShelfActionListener {
        void onStart2();

        void onFinish();
    }

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    // 分类编辑模式初始化
    public void initFolderPager(String currentShowClass) {
        editFooterView = dragFrame.findViewById(R.id.view_bg);
        gridShelf.setIGridFolderDismissListener();
        gridShelf.dragPosition = -1;
        gridShelf.resetDrag();
        int index = 0;
        classNameList = DBAdapter.getInstance().queryShelfItemAllClass(); // 所有分类列表
        // With no class given, the first stored class is shown. This requires the class list to
        // hold at least one entry.
        if (currentShowClass == null) {
            currentClassName = classNameList.get(0);
        } else {
            currentClassName = currentShowClass;
            index = classNameList.indexOf(currentClassName);
        }
        countView.setText(currentClassName);
        folderPager = (FolderViewPager) dragFrame.findViewById(R.id.folder_view_pager);
        folderPager.setBookShelfFragment(this);
        if (folderPagerAdapter == null) {
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), classNameList);
        } else {
            folderPagerAdapter.setClassNames(classNameList); // 刷新分类列表
        }
        folderPager.setAdapter(folderPagerAdapter);
        // After setAdapter the pager is already on page 0, so setCurrentItem(0) below triggers no
        // onPageSelected. Page 0 is therefore refreshed here directly; every other index gets its
        // refresh from the listener.
        if (index == 0) {
            refreshFolderContent();// 刷新当前分类
        }
        folderPager.setCurrentItem(index);
        // 重要监听器设置当前分类和内容
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                countView.setText(classNameList.get(position)); // 设置当前分类名
                refreshFolderContent(); // 刷新内容
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void refreshTimeSortFolder() {
        // A time-sorted shelf changes folder order, so a visible folder pager is rebuilt from the
        // first class.
        if (BookSHUtil.isTimeSort() && dragFrame != null && dragFrame.getVisibility() == View.VISIBLE) {
            initFolderPager(null);
        }
    }

    private void commitFolderRename() {
        String fold = searchEdit.getText().toString().trim();
        // A rename is dropped silently when the trimmed text is empty or unchanged. When the name
        // is taken it is dropped too, and isFolderNameTaken has already shown the toast.
        if (TextUtils.isEmpty(fold) || fold.equals(currentClassName) || isFolderNameTaken(fold)) {
            return;
        }
        // The old name is looked up before currentClassName is reassigned. Both database updates
        // also need the old name as their key, so currentClassName must stay unchanged until they
        // have run.
        int mPageCurrentId = classNameList.indexOf(currentClassName);
        classNameList.set(mPageCurrentId, fold);
        countView.setText(fold);
        DBAdapter.getInstance().updateShelfClassByClass(currentClassName, fold);

        DBAdapter.getInstance().updateClass(currentClassName, fold);

        currentClassName = fold;

        ViewGridFolder foldView = getCurrentFolderGrid();
        foldView.setmClassName(fold);

        // The current folder is reopened under its new name, so the view reloads against the
        // renamed class.
        openFolder(currentClassName);
    }

    /**
     * Returns true, after showing a toast, when the name is a folder-type shelf name, the "without
     * category" label, or any existing class. The caller must not toast again.
     */
    private boolean isFolderNameTaken(String name) {
        String withOutCategory = getResources().getString(R.string.bookshelf__general__without_category);
        if (DBAdapter.isFolderTypeBookShelf(name) || name.equals(withOutCategory)) {
            APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
            return true;
        }
        LinkedList<String> classes = DBAdapter.getInstance().queryAllClassfy();
        for (int i = 0; i < classes.size(); i++) {
            if (name.equals(classes.get(i))) {
                APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                return true;
            }
        }
        return false;
    }

    private void scrollShelvesToTop(long delay) {
        // Both grids scroll after the given delay. The shelf grid scrolls only when sorted by
        // time, and the folder grid only if one is showing.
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

    private void showFolderOnlyGrid(int size) {
        // The previous folder grid and its state are released before a new cursor is bound, so two
        // adapters never hold cursors at once.
        releaseFolderOnlyGrid();
        clearFolderOnlyState();

        String sameClass = getSameBookClass();

        // The grid lists folder items (type 2) in shelf order, leaving out the class the selection
        // already belongs to, so books are not offered a move into their own folder.
        String sql;
        if (TextUtils.isEmpty(sameClass)) {
            sql = "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder";
        } else if (DBAdapter.isFolderTypeBookShelf(sameClass)) {
            sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder";
        } else {
            // quotes in a folder name are doubled so the literal stays intact
            sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '"
                    + sameClass.replace("'", "''") + "' order by shelfItemOrder";
        }

        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        if (cursor != null) {
            final ViewGridMoveToFolder folderOnlyGridView = (ViewGridMoveToFolder) editBar2.findViewById(R.id.floder_only_grid_view);

            // hasNoGroup is false only when every selected book sits in a folder-type shelf class.
            // In that case the empty-list dialog is never offered.
            boolean hasNoGroup = !(!TextUtils.isEmpty(sameClass) && DBAdapter.isFolderTypeBookShelf(sameClass));

            FolderOnlyGridAdapter folderOnlyGridAdapter =
                    new FolderOnlyGridAdapter(APP.getAppContext(), folderOnlyGridView, cursor, hasNoGroup);

            folderOnlyGridView.setAdapter(folderOnlyGridAdapter);
            // The frame is attached to the activity only once. Later calls reuse it while it still
            // has a parent.
            if (shelfFrame.getParent() == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
                getActivity().addContentView(shelfFrame, layoutParams);
            }
            folderOnlyGridView.setOnItemClickListener(shelfItemClickListener);
            showFolderView(hasNoGroup, cursor.getCount());
        }
    }

    private void releaseOpenBookView() {
        animating = false;
        if (openBookView != null) {
            openBookView.clearCache();
        }

        // Release is posted to the main handler so the current frame, and any animation still
        // drawing the view, finishes first. openBookView is null only after that post runs.
        IreaderApplication.getInstance().getHandler().post(() -> {
            BookSHUtil.releaseView(openBookView);
            openBookView = null;
        });
    }

    // 获取选中书籍共同的分类, 不同则为null
    private String getSameBookClass() {
        Collection<BookItemHolder> values = ShelfManager.getInstance().getSelectedBooks().values();
        Iterator<BookItemHolder> it = values.iterator();
        String key = null;
        while (it.hasNext()) {
            BookItemHolder holder = it.next();
            if (key == null)
                key = holder.bookClass;
            else {
                // The first holder fixes the key. Each later holder either continues because it
                // matches, or falls through to clear the key and stop.
                if (DBAdapter.isFolderTypeBookShelf(key)) {
                    if (DBAdapter.isFolderTypeBookShelf(holder.bookClass)) {
                        continue;
                    }
                } else if (DBAdapter.isFolderTypeBookShelf(holder.bookClass)) {
                    key = null;
                    break;
                } else {
                    if (key.equals(holder.bookClass))
                        continue;
                }
                key = null;
                break;
            }
        }
        return key;
    }

    private void showFolderView(boolean mustHideTips, int cursorCount) {
        ensureBlurView();

        // isBusy is cleared before the animation starts, so only work that happens during the
        // animation can suppress the dialog at its end.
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
                refreshSelectCount(ShelfManager.getInstance().getSelectedCount());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The add-folder dialog appears only when there are no folders to move into. It is
                // also skipped if a hide animation has set isMenuOpened, or if isBusy was set
                // again during the 250 ms slide-in.
                if (cursorCount == 0) {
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
        ensureBlurView();
        if (getActivity() != null) {
            // The host container is preferred. The window decor view is used when there is no
            // delegate or it has no container.
            ViewGroup root = folderDelegate == null ? null : folderDelegate.getContainer();
            if (root == null) {
                root = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            dragFrame = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.bookshelf_folder_layout, null);
            dragFrame.setClipToPadding(false);
            mSelectAllView = (TextView) dragFrame.findViewById(R.id.tv_folder_select_all);
            mSelectAllView.setOnClickListener(topBarClickListener);
            mSelectAllView.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));
            countView = (TextView) dragFrame.findViewById(R.id.tv_folder_name);
            countView.setOnClickListener(topBarClickListener);
            searchEdit = (EditText) dragFrame.findViewById(R.id.etv_folder_name);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            dragBar = (LinearLayout) dragFrame.findViewById(R.id.ll_folder_name);
            clearSearchView = dragFrame.findViewById(R.id.iv_folder_name);
            dragFrame.setmIClickShadowAreaListener(dragOverlayListener);
            folderNameView = (TextView) dragFrame.findViewById(R.id.title_selected_books);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight);
            folderNameView.setLayoutParams(layoutParams);
            // With a transparent status bar the title is pushed down by the status-bar height. Its
            // height stays editBarHeight.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                folderNameView.setPadding(folderNameView.getPaddingLeft(), Util.getStatusBarHeight(), folderNameView.getPaddingRight(), folderNameView.getPaddingBottom());
            }
            editBar = (LinearLayout) dragFrame.findViewById(R.id.bookshelf_folder_ll);
            updateFolderLayoutParams();
            root.addView(dragFrame);
            refreshFolderSelectCount(ShelfManager.getInstance().getSelectedCount());
        }
    }

    private void updateFolderLayoutParams() {
        if (editBar != null) {
            FrameLayout.LayoutParams folderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // The folder panel leaves 60 dp above it in multi-window mode and 120 dp otherwise, so
            // it fits the smaller window.
            folderParams.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            editBar.setLayoutParams(folderParams);
        }
    }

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
                // Pages are looked up by an id equal to their position. Listeners and edit mode
                // are bound only once the slide-in has ended and the page exists.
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
        // The select-all text is set right away and again when the animation starts, so it is
        // correct even before the first animated frame.
        refreshSelectAllText();
    }

    private void beginFolderRename() {
        // Renaming is not started while a folder dialog is open.
        if (isFolderDialogShown()) {
            return;
        }
        String title = countView.getText().toString();
        searchEdit.setText(title);
        mSelectAllView.setVisibility(View.GONE);
        countView.setVisibility(View.INVISIBLE);
        dragBar.setVisibility(View.VISIBLE);
        AnimHelper.scale(dragBar, 0, 1, 1, 1, 200, true, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus, the length limit and selection are applied in a post after the scale-in,
                // when the field is visible and laid out. A 12-character name is cut to its first
                // 10 characters before the 10-character input limit is installed.
                searchEdit.post(() -> {
                    editBar.setOnClickListener(topBarClickListener);
                    searchEdit.setFocusableInTouchMode(true);
                    searchEdit.requestFocus();
                    String value = "";
                    if (searchEdit.getText() != null) {
                        value = searchEdit.getText().toString();
                    }
                    if (value.length() > 10) {
                        searchEdit.setText(value.substring(0, 10));
                    }
                    // Failures while limiting or selecting are only printed, so the keyboard is
                    // still requested.
                    try {
                        Util.limitInputLength(searchEdit, 10);
                        searchEdit.setSelection(searchEdit.getText().length());
                        searchEdit.selectAll();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    searchEdit.setHighlightColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
                    // The keyboard is requested in a further post, after focus has settled.
                    getHandler().post(() -> UiUtil.requestVirtualKeyboard(getActivity(), searchEdit));
                });
            }
        });
    }

    private void hideBottomBar(ShelfActionListener listener, boolean rightHide) {

        if (bottomBar != null && bottomBar.isShown()) {
            // headVisibleFlag stays true for the whole slide-out, so a second hide call during
            // that time does nothing.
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
                                // rightHide only hides the bar. Otherwise edit mode is left
                                // through the listener after the animation.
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
            // When the bar is absent or hidden, the shelf is just refreshed.
            refreshShelf();
        }
    }

    private void hideAllBars(ShelfActionListener listener, boolean rightHide) {
        // The upper bar is hidden first because it also checks headVisibleFlag. hideBottomBar sets
        // that flag when its animation starts, which would block the upper bar if the order were
        // reversed.
        hideSecondBottomBar(listener, rightHide);
        hideBottomBar(listener, rightHide);
    }

    // slides the upper edit bar out to the top
    private void hideSecondBottomBar(ShelfActionListener listener, boolean rightHide) {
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
                        // The upper bar is released after the animation, in a post. Its sort menu
                        // and title bar references are dropped with it, and they must be rebuilt
                        // before reuse.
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
                // The group view comes back at the same time as the bar starts sliding away.
                if (groupView != null) {
                    groupView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            refreshShelf();
        }
    }

    private void hideShelfFrame(final boolean needBroadcast, final ShelfActionListener listener) {
        if (shelfFrame != null && shelfFrame.isShown()) {
            mBottomView.setVisibility(View.INVISIBLE);
            AnimHelper.alpha(mBottomView, 1, 0, animDurationLong, false, null);
            AnimHelper
                    .translate(editBar2, 1, 0, 1, 0, 1, 0, 1, 1, animDurationLong, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // isMenuOpened is true for the whole slide-out, which blocks the
                            // add-folder dialog from showShelfFrame.
                            isMenuOpened = true;
                            setBlurVisible(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isMenuOpened = false;
                            // Hiding, releasing and onFinish run in a post after the animation
                            // ends, so the frame is not torn down inside its own animation
                            // callback.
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

    private void releaseEmptyLayout() {
        if (emptyLayout != null) {
            BookSHUtil.releaseView(emptyLayout);
            emptyLayout = null;
        }
    }

    private void releaseDragFrame() {
        if (dragFrame != null) {
            BookSHUtil.releaseView(dragFrame);
            dragFrame = null;
        }
    }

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
        // This does nothing unless the folder view is showing, so repeated calls are harmless.
        if (dragFrame == null || dragFrame.getVisibility() != View.VISIBLE) {
            return;
        }
        // Order matters here. A rename in progress is closed first, then the book is moved, and
        // only after the slide-out is the now-empty source folder deleted and the adapter
        // refreshed.
        endFolderRename();
        editFooterView.setVisibility(View.INVISIBLE);
        moveToFolder(bookHolder, bookDragView);
        AnimHelper.alpha(editFooterView, 1.0f, 0.0f, animDurationLong, false, null);
        AnimHelper.translate(editBar, 1, 0, 1, 0, 1, 0, 1, 1, animDurationLong, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isDragging = true;
                // The shelf mode is restored when the slide-out starts. isDragging stays true
                // until it ends.
                ShelfManager.getInstance().setShelfMode(shelfMode);

                setBlurVisible(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dragFrame.setVisibility(View.INVISIBLE);
                isDragging = false;
                deleteEmptyFolder(bookHolder);
                refreshAdapter();
                // With release false the frame is only hidden and kept for reuse. Otherwise it is
                // released in a post, outside the animation callback, and dragFrame becomes null.
                if (release) {
                    IreaderApplication.getInstance().getHandler().post(
                            () -> releaseDragFrame());
                }
            }
        });
    }

    private void endFolderRename() {
        // This only acts while the rename bar is visible. It detaches the click and text listeners
        // before hiding the bar, so edits made during the scale-out are not handled.
        if (dragBar != null && dragBar.getVisibility() == View.VISIBLE) {
            editBar.setOnClickListener(null);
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
                    // The keyboard is hidden in a post after the scale-out ends.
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

}
