package com.torbedor.iReader.bookshelf.ui;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStateHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.bookshelf.manager.BookShelfHelper;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailHelper;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.ShelfSignCallback;
import com.torbedor.iReader.sign.SignHelper;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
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
import java.util.Map;

import epub.task.ChapPackDownloader;
import listenplayer.ListenPlayerManager;
import shelfinit.ShelfInitializer;
import shelflistener.BookShelfHost;
import shelflistener.FolderNotifyListener;
import shelflistener.ShelfNotifyListener;
import voiceanim.PlayVoiceDrawable;

public class BookShelfFragment extends BaseFragment<BookShelfBannerPresenter> implements ShelfSignCallback {
	private final static int largeMargin = Util.dipToPixel2(APP.getAppContext(), 10);
	private final static int sFooterHeight = Util.dipToPixel2(APP.getAppContext(), 52);
	private ProgressDialogHelper progressDialogHelper;
	private GuideHelper guideHelper;
	private boolean guideShown;
	private ReadTimeLayout readTimeLayout;
	private SignHelper signHelper;
	private VoiceStateListener playerListener;
	// 书架的主view
	private FrameLayout rootLayout;
	private RelativeLayout editBar2;
	private RelativeLayout bottomLayout;
	//书架的ToolBar
	private ZYToolbar toolbar;
	//ToolBar下面的box
	private ViewShelfHeadParent shelfHeadParent;
	//主要的GridShelf
	private ViewGridBookShelf gridShelf;
	//GridShelf的Adapter
	private ShelfGridAdapter mShelfAdapter;
	private ViewHeadLayout headLayout;
	private LinearLayout bottomBar2;

	private BookShelfFrameLayout dragFrame;

	private FolderViewPager mFolderPager;

	private BookDetailHelper bookDetailHelper = null;

	private Dialog bookDetailDialog = null;

	private BottomRelativeLayout bottomBar;
	// 选中的文字
	private TextView hintText;
	private View bottomBarView;
	public ShelfMode shelfMode = ShelfMode.Normal;
	// 动画延迟
	private int animationDelay = 0;
	// 标题全选
	private TextView mSelectAllView;
	private LinearLayout dragBar;
	private TextView bottomButton;
	private View mBottomView;
	private TextView folderNameView;

	private BookItemHolder selectedHolder = null;
	private long animDuration = 150L;
	private int editBarHeight;
	private boolean animating = false;
	private boolean headVisibleFlag = false;
	private boolean isNeedRefresh = false;

	// 书架上面的conetntview
	private View contentView;

	private PlayVoiceDrawable shelfBanner;

	private OpenBookView openBookView;

	FolderPagerAdapter folderPagerAdapter;
	protected ZYDialog dialog;
	protected ZYDialog secondaryDialog;
	private BookShelfFrameLayout shelfFrame;
	private BookShelfMenuHelper menuHelper;
	private int frameWidthPx;
	protected WindowControl windowControl;
	private View emptyView;
	private View tipAnimView;
	private TextView naviText;
	private FrameLayout adContainer;
	private IAdView adView;
	private String currentClassName;
	private ImageView shelfImage;
	private TitleBar titleBar;
	private EditText searchEditText;
	private android.view.MenuItem searchMenuItem;
	private PlayTrendsView playTrendsView;
	private BookShelfHost folderDelegate;

	// 隐藏底部广告区域并去掉列表的底部边距
	private void hideAdContainer() {
		// Does nothing when already hidden, so repeated calls leave the shared adHeight and the
		// margin untouched. The margin is reset to zero so the list reaches the bottom of the
		// screen again.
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
		if (shelfHeadParent != null && adContainer != null) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) shelfHeadParent.getLayoutParams();
			// Only adds the margin when none is set, so repeated calls never stack margins.
			// adHeight is kept equal to the margin so other shelf code sees the same ad height.
			if (layoutParams != null && layoutParams.bottomMargin <= 0) {
				layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ad_shelf_end_height);
				BookShelfManager.getInstance().adHeight = layoutParams.bottomMargin;
				shelfHeadParent.setLayoutParams(layoutParams);
				adContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initGridShelf() {
		// The same match-parent params are used both on the grid and when it is added to
		// shelfHeadParent.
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
		// -1 lets the grid fit as many columns of the given width as it can. Stretch mode 2
		// spreads the leftover width across the columns, and over-scroll mode 2 turns off the
		// over-scroll glow.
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
		// The head parent must already exist, because the grid is linked to it and added into it
		// here.
		gridShelf.setHeadParent(shelfHeadParent);
		mShelfAdapter = new ShelfGridAdapter(getActivity());
		gridShelf.setAdapter(mShelfAdapter);
		gridShelf.setiNotifyListener(new ShelfNotifyListener() {
			@Override
			public void onNotify() {
				notifyShelfChanged(true);
			}
		});
		shelfHeadParent.addView(gridShelf, layoutParams);
	}

	public enum ShelfMode {
		Normal, Edit_Normal, Eidt_Drag
	}

	interface ShelfActionListener {
		void onStart2();

		void onFinish();
	}

	private ViewGridBookShelf.DrawCompleteListener gridListener = new ViewGridBookShelf.DrawCompleteListener() {
		@Override
		public void onDrawComplete() {
			// Drops the listener after the first draw so it fires only once.
			gridShelf.setIdrawCompleteListener(null);
		}
	};

	private FolderNotifyListener classSelectListener = new FolderNotifyListener() {

		@Override
		public void onFolderOpen(String className) {
			openFolder(className);
		}
	};

	private ShelfAdapter.ItemSelectListener folderItemListener = new ShelfAdapter.ItemSelectListener() {
		@Override
		public void onItemSelected(int index, boolean selected) {
			onFolderItemSelected(index, selected);
		}
	};

	// 滚动时显示引导并随列表移动头部和ToolBar
	private void initScrollListener() {
		APP.setPauseOnScrollListener(gridShelf, new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Shows "guide10" only once the list has settled, nothing is playing, the shelf is
				// in normal mode and the first visible item is at least two rows down; the column
				// check avoids comparing against a zero or negative column count before layout.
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
				int firstVisibleTop = 0;
				if (view.getChildAt(0) != null) {
					firstVisibleTop = view.getChildAt(0).getTop();
				}

				if (contentView != null) {
					// Offset of the header content: pixels scrolled past the first row plus whole
					// rows above it. For example, first position 6 with row height 200, child top
					// -30 and header offset 0 gives 30 + 1200 = 1230, so the content moves up
					// 1230px; values below zero are clamped so it never moves down.
					int offset = -firstVisibleTop + view.getFirstVisiblePosition() * BookImageView.sRowHeight + gridShelf.getHeaderOffset();
					if (offset < 0) {
						offset = 0;
					}
					contentView.setTranslationY(-offset);
				}

				// Negative tops are clamped to zero after the content offset is computed, so the
				// toolbar math never sees more than the padding scrolled away.
				if (firstVisibleTop < 0) {
					firstVisibleTop = 0;
				}
				if (shelfHeadParent.getScrollY() >= 0) {
					if (firstVisibleItem == 0) {
						// Toolbar slide as a fraction of the edit bar height, clamped between 0
						// and frameWidthPx / editBarHeight. With padding 100, child top 40 and bar
						// height 120, the fraction is 0.5 and the toolbar moves up 60px. It only
						// applies while the first item is visible.
						float offset = Math.max(0.0F, Math.min((gridShelf.getPaddingTop() - firstVisibleTop) * 1.0F / editBarHeight, frameWidthPx * 1.0F / editBarHeight));
						setToolbarTranslation(-offset * editBarHeight);
					}
				} else {
					setToolbarTranslation(0.0F);
				}
			}
		});
	}

	private void reportCalendarClick() {
		EventMapData data = new EventMapData();
		data.page_type = "digest";
		data.page_name = "日历";
		data.page_key = "";
		data.cli_res_type = "calendar";
		data.cli_res_name = "日历";
		Util.clickEvent(data);
	}

	private void reportDigestClick(DigestData digest) {
		EventMapData data = new EventMapData();
		data.page_type = "digest";
		data.page_name = digest.mDigest;
		data.page_key = digest.mID;
		data.cli_res_type = "digest";
		data.cli_res_name = "书摘";
		Util.clickEvent(data);
	}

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
		int offset = 0;
		// Whole rows scrolled past. getNumColumns() must be positive here, otherwise the division
		// throws before the grid has laid out its columns.
		int count = gridShelf.getFirstVisiblePosition() / gridShelf.getNumColumns();
		View firstChild = gridShelf.getChildAt(0);
		if (firstChild != null) {
			offset -= firstChild.getTop();
		}
		// Scroll distance is the row count times the item height, plus the part of the first row
		// that is hidden, plus the top padding. For example, 2 rows at 300 with child top -50 and
		// padding 20 gives 600 + 50 + 20 = 670.
		return BookImageView.sItemHeight * count + offset + gridShelf.getPaddingTop();
	}

	private void applyTheme() {
		updateBackground();
		addThemeView(shelfHeadParent);
		addThemeView(readTimeLayout);
		addThemeView(gridShelf, "paddingBottom", R.dimen.bookshelf_content_padding_bottom);
		addThemeView(toolbar, "background", R.drawable.theme_global_view_background);
	}

	@Override
	public void onThemeChanged(boolean init) {
		super.onThemeChanged(init);
		updateBackground();
		ThemeUtil.setViewBackground(titleBar);
		// bottomBar2 is cleared right after this check, so the bottom bar background is re-themed
		// at most once until bottomBar2 is assigned again.
		if (bottomBarView != null && bottomBar2 != null) {
			bottomBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
		}
		bottomBar2 = null;
		refreshDecoration();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void updateBackground() {
		rootLayout.setBackgroundColor(getResources().getColor(R.color.theme_window_background_color));
	}

	private void setToolbarTranslation(float offset) {
		toolbar.setTranslationY(offset);
	}

	@Override
	public View findViewById(int res) {
		return rootLayout.findViewById(res);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialogHelper = new ProgressDialogHelper(getActivity());
		signHelper = SignHelper.getInstance();
		signHelper.setCallback(this);
		signHelper.init(getActivity());
		playerListener = new ReadPlayerListener();
		// Failures while registering with the voice service are logged only, so the shelf still
		// gets created.
		try {
			VoiceManager.getInstance().addListener(playerListener);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// Animations are delayed by 1000ms during creation; onResume sets the delay back to zero.
		animationDelay = 1000;
		// State 2 means the app is being restored. A restore within 60 seconds of the saved time
		// only changes the state to 1; otherwise the saved holder reopens its book after a 20ms
		// post.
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
		// The database is opened before refreshShelf, which reads the shelf data.
		DBAdapter.getInstance().open();
		LOG.time("changeCursor");
		refreshShelf();
		LOG.time("changeCursor2");
		// An open folder overlay is reloaded as well, so its book list matches the refreshed
		// shelf.
		if (dragFrame != null && dragFrame.getVisibility() == View.VISIBLE) {
			loadFolderBooks(currentClassName, true);
		}
		animating = false;
		headVisibleFlag = false;
		closeBookCityWindow();
		animationDelay = 0;
		signHelper.refresh();
		if (shelfBanner != null)
			shelfBanner.start();
		// The flag is cleared before use so the refresh happens once. An open detail dialog is
		// closed and reopened only while books are still selected.
		if (ShelfManager.getInstance().needRefresh) {
			ShelfManager.getInstance().needRefresh = false;
			if (bookDetailHelper != null && bookDetailDialog != null && bookDetailDialog.isShowing()) {
				bookDetailDialog.dismiss();
				if (ShelfManager.getInstance().getSelectedCount() > 0) {
					showBookDetail();
				}
			}
		}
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
		// Lifecycle events are forwarded to the ad view as a transact bundle; onPause sends the
		// matching pause event.
		if (adView != null){
			Bundle bundle = new Bundle();
			bundle.putString("transact_command", "Lifecycle");
			bundle.putString("Lifecycle", "lifecycle_on_resume");
			adView.transact(bundle, null);
		}
		handlePrivilegeCheck();
	}

	public void setBannerScrolling(boolean scrolling) {
		if (headLayout != null) {
			headLayout.setScrolling(scrolling);
		}
	}

	public void refreshBanners() {
		if (headLayout != null) {
			headLayout.setBanners(mPresenter.getBanners());
		}
	}

	private void updateBookPlayState(final int bookId, final boolean isPlay) {
		if (mShelfAdapter != null) {
			// Play state changes can arrive off the UI thread, so they are posted to it. The
			// banner animation is stopped and dropped before the shelf redraws.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (shelfBanner != null) {
						shelfBanner.stop();
						shelfBanner = null;
					}
					BookShelfManager.getInstance().updatePlayState(bookId, isPlay);
					if (mShelfAdapter != null) {
						mShelfAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	public void setPlayVoiceDrawable(PlayVoiceDrawable drawable) {
		shelfBanner = drawable;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (shelfBanner != null)
			shelfBanner.stop();
		// Removes the empty-state tip and its pending hide callback on pause, so no callback runs
		// on a removed view.
		if (emptyView != null && emptyView.getParent() != null && toolbar != null) {
			if (tipAnimView != null) {
				tipAnimView.clearAnimation();
			}

			if (hideRunnable != null) {
				getHandler().removeCallbacks(hideRunnable);
			}
			isNeedRefresh = false;
			toolbar.removeView(emptyView);
			emptyView = null;
		}
		if (adView != null) {
			Bundle bundle = new Bundle();
			bundle.putString("transact_command", "Lifecycle");
			bundle.putString("Lifecycle", "lifecycle_on_pause");
			adView.transact(bundle, null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (openBookView != null) {
			openBookView.clearAnimation();
			openBookView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// folderDelegate stays null unless the host activity implements BookShelfHost. The
		// activity is cast to ActivityBase without a check.
		if (activity instanceof BookShelfHost) {
			folderDelegate = (BookShelfHost) activity;
		}
		windowControl = ((ActivityBase) activity).getWindowControl();
	}

	@SuppressLint("InflateParams")
	private void ensureFolderOnlyLayout() {
		// Inflated only once and then reused. The hint height uses editBarHeight as it is when
		// this first runs.
		if (shelfFrame == null) {
			LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			shelfFrame = (BookShelfFrameLayout) inflater.inflate(R.layout.bookshelf_folder_only, null, false);
			editBar2 = (RelativeLayout) shelfFrame.findViewById(R.id.bookshelf_folder_only_ll);
			mBottomView = shelfFrame.findViewById(R.id.move_to_folder_view_bg);
			hintText = (TextView) shelfFrame.findViewById(R.id.title_selected_books);
			hintText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight));
			// Under a transparent status bar, the hint text is padded by the status bar height so
			// it is not drawn underneath it.
			if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
				hintText.setPadding(hintText.getPaddingLeft(), Util.getStatusBarHeight(), hintText.getPaddingRight(), hintText.getPaddingBottom());
			}
			shelfFrame.setmIClickShadowAreaListener(dragOverlayListener);
			bottomLayout = (RelativeLayout) editBar2.findViewById(R.id.folder_only_top_bar);
			bottomLayout.setOnClickListener(topBarClickListener);
		}
	}

	private void updateFolderOnlyMargin() {
		if (editBar2 != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editBar2.getLayoutParams();
			// The folder panel sits 60dp from the top in multi-window mode and 120dp otherwise.
			params.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
			editBar2.setLayoutParams(params);
		}
	}

	public void refreshSelectionState() {
		if (bottomBar != null) {
			int size = ShelfManager.getInstance().getSelectedCount();
			// The select-all title shows "all" only when the selected count equals the shelf book
			// count.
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

	private void refreshEditState() {
		resetBottomBars();
		showSelectAllView();
		if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
			mSelectAllView.setVisibility(View.VISIBLE);
		}
		refreshShelf();
	}

	private void removeSelectedHolder(BookItemHolder holder) {
		ShelfManager.getInstance().removeSelected(holder);
	}

	private void addSelectedHolder(BookItemHolder holder) {
		ShelfManager.getInstance().addSelected(holder);
	}

	private void onBookViewSelected(BookImageView bookView) {
		if (bookView != null) {
			// The first selection builds and attaches the folder view; later selections only show
			// it again. The holder is then deselected and the view hidden.
			if (dragFrame == null) {
				initFolderView();
				attachFolderLayout();
			} else {
				showFolderView();
			}
			removeSelectedHolder(bookView.getHolder());
			hideFolderView();
		}
	}

	private void refreshFolderView() {
		ViewGridFolder viewGridFolder = getCurrentFolderGrid();
		if (viewGridFolder != null) {
			currentClassName = viewGridFolder.getClassName();
			viewGridFolder.setiNotifyListener(classSelectListener);
			viewGridFolder.setIDismissFolderLitener(dragDropListener);
			viewGridFolder.setmILongClickListener(longClickListener);
			viewGridFolder.setOnBookItemClickListener(bookItemClickListener);

			ShelfAdapter adapter = (ShelfAdapter) viewGridFolder.getAdapter();
			adapter.setItemSelectListener(folderItemListener);

			// Put to edit model state
			if (ShelfManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
				viewGridFolder.setEditMode(true);
				adapter.notifyDataSetChanged();
			} else {
				viewGridFolder.setEditMode(false);
			}
		}
		refreshSelectAllText();
	}

	private void updateFolderSelectCount(int count) {
		if (folderNameView != null) {
			// The folder count label is hidden in normal mode. A count of zero or less shows the
			// plain "selected book" text.
			if (shelfMode == ShelfMode.Normal) {
				folderNameView.setVisibility(View.GONE);
			} else {
				folderNameView.setVisibility(View.VISIBLE);
				folderNameView.setText(count <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, count));
			}
		}
		refreshSelectAllText();
	}

	private void updateSelectedCount(int count) {
		// The hint is updated only while the folder-only frame is visible.
		if (shelfFrame != null && shelfFrame.getVisibility() == View.VISIBLE && hintText != null) {
			hintText.setText(count <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, count));
		}

	}
}
