/*
 * Shows one book list's detail screen: a header with a cover mosaic, a blurred background, author
 * details, counters and a collapsible introduction, then a paged list of the list's books, with a
 * footer of supplementary "replenish" books. onCreate reads bookListId from the arguments, and
 * onCreateView builds the views and then calls initNetState. That either shows the no-network view
 * or calls loadData, which fetches the detail JSON into dataStr and hands it to showData on the
 * main looper, or defers it through pendingShow while a transition animation runs. showData calls
 * parseDetail to fill detail, and updateDetailViews binds every view from it, creates the adapter
 * and calls onLoadedCount; once loadedCount reaches totalCount, updateReplenish attaches the
 * replenish footer. Scrolling triggers loadMoreListener, which shares the page, hasMore,
 * loadedCount and loadingMore state with those methods, and most activity results call reload,
 * which resets that state and fetches everything again.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Entrance.BookListCommentEntrance;
import com.torbedor.iReader.Entrance.BookListEntrance;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareListener;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.extension.view.BookShelfMenuView;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.iReader.ui.presenter.BookListPresenter;
import com.torbedor.iReader.ui.view.CustomListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.TitleBarLayout;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.ChannelListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import theme.ThemeHelper;
import trends.TrendsHelper;

public class BookListDetailFragment extends BaseFragment<BookListPresenter>
        implements CustomListView.OnHeadOffsetChangedListener {
    /**
     * Replenish section that lives outside the list; initEditEntrance shows it for visitors and
     * hides it for the owner, and it is forwarded resume, pause, multi-window and add-book
     * results.
     */
    private ViewReplenishContainer replenishContainer;

    private View rootView;

    /**
     * Raw detail response, written in the request callback and read later by showData; while it is
     * empty, showData stops without parsing and leaves the current views as they are.
     */
    private String dataStr;
    protected TextView hotTv;
    private TextView hideIntroTv, deployTv;
    /**
     * isBookFull compares the list's total book count against this limit, so a list with 300 books
     * refuses another add while 299 still allows it.
     */
    public static final int MAX_BOOK_COUNT = 300;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_DEFAULT = 1;
    /**
     * Static, so one value is shared by every instance; onCreate clears it, and onActivityResult
     * sets it for request codes 4354 and 4359.
     */
    public static boolean needRefresh = false;
    /**
     * Extra key whose string value replaces the list's public flag when a result comes back with
     * request code 4361.
     */
    protected static final String CAN_SHARE_KEY = "canShare";
    /**
     * True only while onCreateView runs with a saved bundle; during that window initNetState skips
     * the network check and loadData draws the saved detail instead of requesting it, and it is
     * cleared before onCreateView returns, so later loads go to the network.
     */
    private boolean restored;
    private BallProgressBar loadingBar;
    protected View noNetView;

    /**
     * Parsed list detail; parseDetail nulls it before each parse, so handlers check it for null
     * before use.
     */
    protected BeanDetail detail;
    /**
     * Server's total book count for the list; onLoadedCount compares loadedCount against it,
     * reload zeroes it, parseDetail sets it again, and it is saved across state restores.
     */
    protected int totalCount;
    private float density;
    /**
     * Guard against overlapping page requests: onLoadMore sets it, and the UI-thread paths of the
     * load-more callback clear it, as does onLoadFailed.
     */
    protected boolean loadingMore;

    protected BookListRequest bookListRequest;// 书单详情请求接口;
    protected BookListDetailAdapter bookListAdapter;

    protected String bookListId;
    protected ViewLoadMore bookListView;
    protected View headView;
    protected TextView usernameTv;
    protected TextView userLevelTv;
    protected TextView tagTv;
    protected TextView collectNumTv;
    protected TextView commentNumTv;
    protected TextView likeNumTv;
    protected TextView shareNumTv;
    protected TextView introduceTv;
    protected TextView askBooklistTv;

    protected TextView emptyTv;
    protected TextView replenishTitleTv;
    private LinearLayout replenishTitleLayout;
    private View divideLine;
    private View dividerLine;
    private Drawable dividerDrawable;
    private int dividerHeight;
    /**
     * Set once a cover has been blurred into the header background, so later covers in the same
     * load skip the blur; resetBlur clears it before a reload so the new covers can blur again.
     */
    private boolean blurDone = false;
    private ViewHeadDetail headDetailView;

    private LinearLayout editContainer;
    private Button editBt;
    private LinearLayout editAddBook;
    private View statusBarView;
    /**
     * Last header state reported through onHeadOffsetChanged; onResume applies it again because
     * the status bar mode is shared with other screens.
     */
    private boolean statusBarClosed = true;

    /**
     * Count from the addition_books total, kept across a state restore along with totalCount.
     */
    protected int totalAddBooks;

    protected TextView placeholderTv, placeholderTv2;
    private TextView spareTv;
    protected TextView replenishMoreTv;
    /**
     * Next page to request; it starts at 1, updateDetailViews moves it to 2 after the detail
     * response has served the first page, and each page that appendBooks adds moves it on by one.
     */
    protected int page = 1;
    /**
     * Cleared by onLoadedCount or by an empty page; while false, onLoadMore requests nothing and
     * onLoadedCount stops counting.
     */
    protected boolean hasMore = true;
    /**
     * Running total of books shown; reset to 0 only by reload.
     */
    protected int loadedCount = 0;
    protected RelativeLayout loadMoreView;
    protected View replenishView;
    protected ListLayoutView replenishListView;
    protected ReplenishBookAdapter replenishAdapter;

    private CircleImageView avatarIv;
    private BookShelfMenuView introduceIv;
    private View introduceLayout;
    private LinearLayout introduceContainer;
    private TitleBarLayout titleBarLayout;
    /**
     * Starts at 130dp but initViews overwrites it with the header's default height minus 50dp; for
     * example, a 600px header at density 3 gives 600 - 150 = 450.
     */
    private int headHeight = Util.dipToPixel(APP.getAppContext(), 130);

    /**
     * True by default, but onCreate clears it once arguments are present, which turns off the
     * decor background recolour in onCreateView.
     */
    private boolean setWindowBg = true;
    /**
     * Set when a detail response arrives while isAnimating() is true; onAnimation then shows the
     * data once the animation ends.
     */
    private boolean pendingShow = false;
    /**
     * Refresh flag that goes with a deferred show, so onAnimation can replay showData with the
     * same argument loadData received.
     */
    private boolean pendingRefresh = false;
    protected ViewCenterDrawableTV replenishEmptyTv;
    protected ViewCenterDrawableTV headReplenishEmptyTv;
    private PlayTrendsView playTrendsView;

    /**
     * Every instance, including one the framework recreates through this no-argument constructor,
     * gets a presenter bound to itself.
     */
    public BookListDetailFragment() {
        BookListPresenter presenter = new BookListPresenter(this);
        setPresenter(presenter);
    }

    public BeanDetail getDetail() {
        return detail;
    }

    /**
     * Puts the id under the "bookListId" argument, which onCreate requires; without arguments
     * onCreate finishes the host activity.
     */
    @Deprecated
    public static BookListDetailFragment newInstance(String bookListId) {
        BookListDetailFragment fragment = new BookListDetailFragment();
        BookListPresenter presenter = new BookListPresenter(fragment);
        fragment.setPresenter(presenter);
        Bundle args = new Bundle();
        args.putString("bookListId", bookListId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The pending-show and restore flags are cleared before super.onCreate so that nothing left
     * from an earlier instance state can replay a show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        pendingShow = false;
        pendingRefresh = false;
        restored = false;
        super.onCreate(savedInstanceState);
        needRefresh = false;
        Bundle data = getArguments();
        // Without arguments there is no list id to load, so the host activity is finished and the
        // other fields stay unset.
        if (data == null) {
            getActivity().finish();
            return;
        }
        bookListId = data.getString("bookListId");
        setWindowBg = false;
        density = getActivity().getResources().getDisplayMetrics().density;

        // Divider drawable and its 10dp height are prepared once here and applied in
        // updateDetailViews only when the list has books.
        dividerDrawable = getActivity().getResources().getDrawable(R.drawable.booklist_edit_default);
        dividerHeight = Util.dipToPixel(getActivity(), 10);
    }

    /**
     * When an animation ends and a detail response was held back, shows it with the stored refresh
     * flag and then clears both pending flags so it is not shown twice.
     */
    @Override
    public void onAnimation(boolean animating) {
        if (!animating && pendingShow) {
            showData(pendingRefresh);
            pendingShow = false;
            pendingRefresh = false;
        }
    }

    /**
     * Order matters here: the saved detail and counts are read before initViews, and restored
     * stays true through initNetState, so loadData redraws from the bundle rather than the
     * network; restored is then cleared for later loads.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Any Throwable from recolouring the window's first decor child is swallowed so that it
        // cannot stop the view from being built.
        try {
            if (setWindowBg) {
                ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
                decor.getChildAt(0).setBackgroundColor(
                        getResources().getColor(R.color.color_common_theme_background));
            }
        } catch (Throwable e) {
        }

        // Inflated without a parent, so the root's layout params from XML are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.booklist_detail, null);
        // detail comes back through Serializable, so BeanDetail and its nested beans must stay
        // serializable for a restore to work.
        if (savedInstanceState != null) {
            restored = true;
            detail = (BeanDetail) savedInstanceState.getSerializable("data");
            totalAddBooks = savedInstanceState.getInt("mTotalAddBooks", totalAddBooks);
            totalCount = savedInstanceState.getInt("mTotalCount", totalCount);
        }

        initViews();
        bindClickListeners();
        initNetState();
        restored = false;
        return rootView;
    }

    /**
     * Applies the status bar mode remembered from the last header scroll again, then passes the
     * resume on to the replenish container.
     */
    @Override
    public void onResume() {
        super.onResume();
        getCoverFragmentManager().setStatusBarMode(statusBarClosed);
        if (replenishContainer != null) replenishContainer.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replenishContainer != null) replenishContainer.onPause();
    }

    /**
     * A network type of -1 is treated as no connection: the retry view is shown and the spinner
     * becomes INVISIBLE; a restored fragment skips the check because it already holds the saved
     * detail.
     */
    protected void initNetState() {
        if (!restored && (DeviceInfor.getNetType(getActivity()) == -1)) {
            showView(noNetView);
            setViewGone(loadingBar, false);
        } else {
            loadData(false);
        }
    }

    /**
     * Finds and configures every view before data arrives; the book list gets headView as its
     * header here, before updateDetailViews sets any adapter, and the title bar, status spacer and
     * header frame are handed to the list so it can react to scrolling.
     */
    protected void initViews() {
        bookListView = (ViewLoadMore) rootView.findViewById(R.id.listView_lv);
        // The replenish section is inflated on its own and is attached as a list footer only
        // later, by updateReplenish.
        replenishView = View.inflate(IreaderApplication.getInstance(),
                R.layout.booklist_detail_replenish_part, null);
        replenishMoreTv = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
        replenishTitleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        replenishTitleTv = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotTv = (TextView) replenishView.findViewById(R.id.hot_tv);
        divideLine = replenishView.findViewById(R.id.divide_line);
        replenishEmptyTv = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);
        replenishTitleTv.setText(APP.getString(R.string.booklist_detail_repenish));
        noNetView = rootView.findViewById(R.id.booklist_channel_no_net);

        // Host-specific layout: in the edit activity the replenish title loses its padding and
        // shows a divider, and in the online activity the hot label is shown.
        if (getActivity() instanceof ActivityDetailEdit) {
            replenishTitleLayout.setPadding(0, 0, 0, 0);
            divideLine.setVisibility(View.VISIBLE);
        }
        if (getActivity() instanceof ActivityOnline) {
            hotTv.setVisibility(View.VISIBLE);
        }
        headView = View.inflate(IreaderApplication.getInstance(),
                R.layout.booklist_detail_head, null);
        shareNumTv = (TextView) headView.findViewById(R.id.booklist_share_num_tv);
        collectNumTv = (TextView) headView.findViewById(R.id.booklist_collect_num_tv);
        commentNumTv = (TextView) headView.findViewById(R.id.booklist_comment_num_tv);
        likeNumTv = (TextView) headView.findViewById(R.id.booklist_like_num_tv);
        tagTv = (TextView) headView.findViewById(R.id.booklist_tag_tv);
        usernameTv = (TextView) headView.findViewById(R.id.booklist_username_tv);
        userLevelTv = (TextView) headView.findViewById(R.id.booklist_user_level_tv);
        introduceTv = (TextView) headView.findViewById(R.id.booklist_intruduce_tv);
        deployTv = (TextView) headView.findViewById(R.id.booklist_intruduce_deploy);

        askBooklistTv = (TextView) headView.findViewById(R.id.ask_booklist_tv);
        dividerLine = headView.findViewById(R.id.self_default_divide_h_line);
        avatarIv = (CircleImageView) headView.findViewById(R.id.avatar_iv);
        introduceIv = (BookShelfMenuView) headView.findViewById(R.id.intuduce_iv);
        // The introduction icon gets a 75dp and a 10dp size plus a drawable from VolleyLoader
        // before the header is added to the list.
        introduceIv.setData(Util.dipToPixel(getActivity(), 75), Util.dipToPixel(getActivity(), 10),
                VolleyLoader.getInstance().get(getActivity(), R.drawable.booklist_intuduce_iv));
        introduceContainer = (LinearLayout) headView.findViewById(R.id.head_intruduce_ll);
        headDetailView = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
        hideIntroTv = (TextView) headView.findViewById(R.id.booklist_intrudcue_hide_tv);

        // This lookup runs on the header, so it is a different view from replenishEmptyTv even
        // though both use the same id.
        headReplenishEmptyTv = (ViewCenterDrawableTV) headView.findViewById(R.id.replenish_default_tv);
        bookListView.addHeaderView(headView);
        introduceLayout = headView.findViewById(R.id.booklist_intruduce_ll);
        // Depends on the header view's defaultHeight, so it can only be computed after the header
        // has been inflated.
        headHeight = (int) (headDetailView.defaultHeight - Util.dipToPixel(getActivity(), 50));

        titleBarLayout = (TitleBarLayout) rootView.findViewById(R.id.detail_title_bar);
        emptyTv = (TextView) rootView.findViewById(R.id.tv_empty);
        titleBarLayout.getTitleBar().setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        // Title text and icon tint are both set to opaque black; the extra leading zero does not
        // change the int value.
        titleBarLayout.getTitleBar().setTitleTextColor(0x0ff000000);
        titleBarLayout.getTitleBar().setColorFilter(0xff000000);
        titleBarLayout.getTitleBar().setImmersive(getIsImmersive());
        titleBarLayout.getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBarLayout.setShadeVisible(true);
        titleBarLayout.getTitleBar().setImmersive(getIsImmersive());
        // A wrap-content trends view is added to the right of the title bar and registered with
        // TrendsHelper; onDestroy unregisters this same instance.
        playTrendsView = new PlayTrendsView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
                );
        playTrendsView.setLayoutParams(params);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        titleBarLayout.getTitleBar().addRightView(playTrendsView);
        TrendsHelper.register(playTrendsView);

        replenishContainer = (ViewReplenishContainer) rootView
                .findViewById(R.id.replenish_container_ll);
        replenishContainer.setFragment(this);
        // Kept hidden until initEditEntrance knows whether the viewer owns the list.
        replenishContainer.setVisibility(View.GONE);

        loadingBar = (BallProgressBar) rootView.findViewById(R.id.loading_progressBar);

        statusBarView = rootView.findViewById(R.id.status);
        statusBarView.setBackgroundColor(ThemeHelper.getStatusBarColor());


        View headViewFlView = headView.findViewById(R.id.head_fl);
        int statusBarHeight = 0;
        // When drawing under a translucent status bar, the header grows by the bar height and the
        // spacer view takes that height; otherwise the spacer is hidden and statusBarHeight stays
        // 0.
        if (isTranslucentStatus()) {
            statusBarHeight = Util.getStatusBarHeight();
            ViewHeadDetail headViewDetail = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
            headViewDetail.getLayoutParams().height += statusBarHeight;
            headViewDetail.setStatusBarHeight(statusBarHeight);

            statusBarView.setVisibility(View.VISIBLE);
            statusBarView.getLayoutParams().height = statusBarHeight;
        } else {
            statusBarView.setVisibility(View.GONE);
        }
        // The list is given the title bar, its shade, the header frame and the status height, and
        // it reports header movement back through onHeadOffsetChanged.
        bookListView.setTitleView(titleBarLayout.getTitleBar(), titleBarLayout.getShadeView());
        bookListView.setHeadView(headViewFlView);
        bookListView.setSupportFontStatusColor(ThemeHelper.supportsFontStatusColor());
        bookListView.setStatusHeight(statusBarHeight > 0 ? statusBarHeight : 0);
        bookListView.setOnHeadOffsetChangedListener(this);
    }

    /**
     * 记录已经加载的书籍条数;size:本次加载得到的条数;
     */
    protected void onLoadedCount(int size) {
        // Counting stops once hasMore is false; for example, with totalCount 45, pages of 20, 20
        // and 5 give 20, 40 and then 45, and the third call clears hasMore and builds the
        // replenish footer; an empty list with total 0 reaches that branch on the first call.
        if (hasMore) {
            loadedCount += size;
            if (loadedCount < totalCount) {
                hasMore = true;
            } else {
                hasMore = false;
                updateReplenish();// 当前书单全部加载完成,加载【补充】第一部分的缩略;
            }
        }
    }

    /**
     * Posts the adapter change to the fragment's handler; page advances only when an adapter
     * exists, which means the first load found books.
     */
    protected void appendBooks(final ArrayList arrayList) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (bookListAdapter != null) {
                    bookListAdapter.addData(arrayList);
                    bookListAdapter.notifyDataSetChanged();
                    page++;
                }
            }
        });

    }

    /**
     * 处理【补充】第一部分缩略的加载逻辑;
     * 
     */
    protected void updateReplenish() {
        // Runs when all books are loaded and does nothing without a detail; with replenish books
        // it builds their adapter, adds a "load more" row when the total exceeds three, hides the
        // list's own load-more and attaches the replenish view as a footer.
        if (detail != null) {
            if (null != detail.mReplenishBookList && detail.mReplenishBookList.size() > 0) {
                replenishAdapter = new ReplenishBookAdapter(getActivity(),
                        detail.mReplenishBookList, bookListId, detail.mBeanUpdate.mName,
                        detail.mBeanUpdate.mCanAdd);
                replenishListView.setAdapter(replenishAdapter);
                replenishAdapter.notifyDataSetChanged();

                // For example, a total of 3 shows only the inline rows, while a total of 8 adds a
                // footer row that opens the full replenish screen.
                if (detail.mBeanUpdate.mTotalRepNum > 3) {
                    loadMoreView = addLoadMoreFooter(replenishListView, detail.mBeanUpdate.mTotalRepNum);
                }
                bookListView.hideLoadMore();
                replenishEmptyTv.setVisibility(View.GONE);
                bookListView.addFooterView(replenishView);
                bookListView.setHasAddBooksFootView(true);
            } else {
                if (getActivity() instanceof ActivityDetailEdit) {
                    bookListView.hideLoadMore();
                    replenishEmptyTv.setVisibility(View.VISIBLE);
                    bookListView.addFooterView(replenishView);
                } else {
                    bookListView.showNoMore();
                }
            }
        }
    }

    /**
     * Inflates a 45dp row whose label is formatted with the total and routes its click through the
     * shared listener; the caller keeps the returned layout in loadMoreView so onViewClick can
     * find it by identity.
     */
    protected RelativeLayout addLoadMoreFooter(ViewGroup listLayoutView, int total) {
        RelativeLayout footLayout = (RelativeLayout) LayoutInflater.from(IreaderApplication.getInstance())
                .inflate(R.layout.booklist_detail_item_load_more, null);
        TextView tv = (TextView) footLayout.findViewById(R.id.click_load_more_tv);
        tv.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_load_more), total));
        listLayoutView.addView(footLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 45)));
        footLayout.setOnClickListener(onClickListener);
        return footLayout;
    }

    /**
     * The share event is logged before any check, so it is recorded even when sharing is refused
     * or detail is null.
     */
    protected void share() {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("id", bookListId);
        map.put("pos", "bklist");
        BEvent.event("share", map);

        // Checks run in order: blocked actions stop everything, then a list under "check" status
        // or a non-public list shows a toast, and only a list with at least one book goes on to
        // share.
        if (!BookListUtil.isActionBlocked()) {
            if (detail != null && "check".equalsIgnoreCase(detail.mStatus)) {
                APP.showToast(R.string.booklist_detail_share_prompt);
            } else if (detail != null && !"public".equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)) {
                APP.showToast(R.string.booklist_share_not_support);
            } else if (detail != null && detail.mDetailBookList != null && detail.mDetailBookList.size() > 0) {
                // The first book's cover serves as the share image; for a list id of 123 the link
                // is the share base URL followed by "123&id=123&act=share".
                BeanDetailBook bean = (BeanDetailBook) detail.mDetailBookList.get(0);
                if (null != bean) {
                    String shareUrl = URL.URL_BOOKLIST_SHARE + detail.mBeanUpdate.mId + "&id="
                            + detail.mBeanUpdate.mId + "&act=share";
                    JSONObject shareJsonObj = BookListUtil.buildShareJson(
                            detail.mBeanUpdate.mName, detail.mBeanUpdate.mDescription,
                            URL.appendURLParam(shareUrl), bean.mBookCoverUrl);
                    Share.getInstance().shareWeb(getActivity(), shareJsonObj, new ShareListener());
                } else {
                    APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
                }
            } else if (detail != null
                    && (detail.mDetailBookList == null || detail.mDetailBookList.size() == 0)) {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        }
    }

    /**
     * Each branch that reloads first checks for a network and returns silently without one,
     * leaving the current views; otherwise it clears the blur flag so the new covers produce a
     * fresh background, then calls reload.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The add-book result goes to the replenish container first and reports whether the
            // activity returned RESULT_OK.
            case 28672:
                replenishContainer.onAddBookResult(resultCode == Activity.RESULT_OK ? true : false);
                if (DeviceInfor.getNetType(getActivity()) == -1) {
                    return;
                }
                resetBlur();
                reload();
                break;
            case 4355:
                if (data != null && detail != null) {

                    // The returned "commentCount" extra defaults to the current count, so a result
                    // without it leaves the number unchanged; the label format depends on the host
                    // activity.
                    int modifiedCount = data.getIntExtra("commentCount", detail.mCommentNum);
                    detail.mCommentNum = modifiedCount;

                    if (getActivity() instanceof ActivityOnline) {
                        if (commentNumTv != null) {
                            commentNumTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " "
                                    + detail.mCommentNum);
                        }
                    } else if (getActivity() instanceof ActivityDetailEdit) {

                        if (commentNumTv != null) commentNumTv.setText(detail.mCommentNum + "");

                    }
                }
                if (DeviceInfor.getNetType(getActivity()) == -1) {
                    return;
                }
                resetBlur();
                reload();
                break;
            // 4359 is the request code the owner's add-book button uses; both codes set
            // needRefresh and then fall through into default, which reloads.
            case 4354:
            case 4359:
                needRefresh = true;
            // default sits above case 1 and case 4361, but switch jumps straight to a matching
            // label, so only unlisted codes and the fall-through reach this reload.
            default:
                if (DeviceInfor.getNetType(getActivity()) == -1) {
                    return;
                }
                resetBlur();
                reload();
                break;
            case 1:
                // Passes the result data to the replenish container without reloading the page.
                replenishContainer.handleActivityResult(data);
                break;
            case 4361:
                if (detail != null && data != null) {
                    // Updates the public flag locally from the returned extra so that share() sees
                    // the new value even before the reload finishes.
                    detail.mBeanUpdate.mIsPublic = data.getStringExtra(CAN_SHARE_KEY);
                }
                if (DeviceInfor.getNetType(getActivity()) == -1) {
                    return;
                }
                resetBlur();
                reload();
                break;

        }
    }

    /**
     * Only clears the in-flight flag, on the UI thread, so the next scroll can retry the same
     * page; page and hasMore stay unchanged.
     */
    private void onLoadFailed() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingMore = false;
            }
        });
    }

    /**
     * Paging state is reset before loadData(true); passing true skips the full-screen spinner,
     * totalCount is filled in again by parseDetail, and the click listeners are bound again.
     */
    protected void reload() {
        page = 1;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        loadingMore = false;
        bindClickListeners();
        loadData(true);
    }

    /**
     * Expects detail to be non-null; the limit is checked only when the book list has been parsed,
     * and it shows a toast when the list is full.
     */
    protected boolean isBookFull() {
        if (detail.mDetailBookList != null && detail.mBeanUpdate.getTotalBookCount() >= MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }
        return false;
    }

    /**
     * A list id that does not parse as an int is sent as 0; the name and current book count travel
     * with the intent, and the result comes back through onActivityResult under requestCode.
     */
    protected void startAddBook(int fromBooklistWhere, int requestCode) {
        if (!BookListUtil.isActionBlocked() && !isBookFull()) {
            Intent intent;
            intent = new Intent(getActivity(), ActivityBookListAddBook.class);
            int booklistId = 0;
            try {
                booklistId = Integer.parseInt(bookListId);
            } catch (Exception e) {
            }
            intent.putExtra("BOOK_LIST_ID", booklistId);
            intent.putExtra("FROM_SOURCE", fromBooklistWhere);
            intent.putExtra("BOOK_LIST_NAME", detail.mBeanUpdate.mName);
            intent.putExtra("BOOK_LIST_BOOK_COUNT", detail.mBeanUpdate.getTotalBookCount());
            startActivityForResult(intent, requestCode);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Rebuilds every detail view from detail on the UI thread; with a null detail nothing is
     * drawn.
     */
    protected void updateDetailViews() {
        getActivity().runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (detail != null) {
                    noNetView.setVisibility(View.GONE);
                    initEditEntrance();

                    // The header mosaic loads up to four covers after a reset; for one to three
                    // books the count is also set, while four or more books only load the first
                    // four covers.
                    if (detail.mDetailBookList != null) {
                        int detailBookListSize = detail.mDetailBookList.size();
                        headDetailView.reset();
                        if (detailBookListSize != 0) {
                            if (detailBookListSize == 1) {
                                loadCover(0);
                                headDetailView.setBookCount(1);
                            } else if (detailBookListSize == 2) {
                                loadCover(0);
                                loadCover(1);
                                headDetailView.setBookCount(2);
                            } else if (detailBookListSize == 3) {
                                loadCover(0);
                                loadCover(1);
                                loadCover(2);
                                headDetailView.setBookCount(3);
                            } else if (detailBookListSize >= 4) {
                                loadCover(0);
                                loadCover(1);
                                loadCover(2);
                                loadCover(3);
                            }
                        }
                    }

                    // The replenish container's "add" part is shown only when the server sends
                    // can-add as "yes", compared without regard to case.
                    if ("yes".equalsIgnoreCase(detail.mBeanUpdate.mCanAdd)) {
                        replenishContainer.setReplenishVisibility(View.VISIBLE);
                    } else {
                        replenishContainer.setReplenishVisibility(View.GONE);
                    }
                    replenishContainer.setBookListIdAndName(bookListId, detail.mBeanUpdate.mName);
                    if (1 == detail.mType) {
                    }
                    // The detail response already carried the first page of books, so load-more
                    // continues from the next page; after a reload, page goes from 1 to 2.
                    page++;
                    // With books present the adapter and load-more listener are attached and the
                    // loaded count starts from this page; with none, the empty views are shown and
                    // onLoadedCount(0) can end paging at once.
                    if (detail.mDetailBookList != null && detail.mDetailBookList.size() > 0) {
                        emptyTv.setVisibility(View.GONE);
                        bookListView.setVisibility(View.VISIBLE);
                        bookListView.setDivider(dividerDrawable);
                        bookListView.setDividerHeight(dividerHeight);
                        bookListAdapter = new BookListDetailAdapter(getCoverFragmentManager(),
                                detail.mDetailBookList, getActivity(), false, bookListId);
                        bookListView.setAdapter(bookListAdapter);
                        bookListView.setILoadMoreListener(loadMoreListener);
                        onLoadedCount(detail.mDetailBookList.size());
                        bookListAdapter.setType(detail.mType);
                        bookListAdapter.notifyDataSetChanged();
                    } else {
                        emptyTv.setVisibility(View.VISIBLE);
                        bookListView.setAdapter(null);
                        onLoadedCount(0);
                        bookListView.showEmpty();
                        bookListView.setDivider(null);
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                    usernameTv.setText(detail.mUserNick);
                    userLevelTv.setText(" / LV" + detail.mUserLevel);
                    tagTv.setText(APP.getString(R.string.booklist_detail_tag) + detail.mTag);
                    commentNumTv
                            .setText(APP.getString(R.string.booklist_detail_comment_reduce) + " "
                                    + detail.mCommentNum);
                    titleBarLayout.getTitleBar().setTitle(detail.mBeanUpdate.mName);
                    // Any value other than "true" means the user has already collected or liked
                    // the list, so the icon switches to its pressed look.
                    if (!"true".equalsIgnoreCase(detail.mFavAble)) {
                        setTopDrawable(collectNumTv, R.drawable.booklist_collect_press);
                    }
                    if (!"true".equalsIgnoreCase(detail.mLikeAble)) {
                        setTopDrawable(likeNumTv, R.drawable.booklist_like_press);
                    }
                    collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " "
                            + detail.mFavNum);
                    likeNumTv.setText(APP.getString(R.string.booklist_detail_dolike) + " " + detail.mLikeNum);

                    final String des = detail.mBeanUpdate.mDescription;
                    if (TextUtils.isEmpty(des)) {
                        introduceTv.setText(APP.getString(R.string.booklist_detail_default_tag));
                    } else {
                        introduceTv.setText(detail.mBeanUpdate.mDescription);
                    }
                    // The expand toggle appears only when the description, measured on one line,
                    // is wider than the display minus 75dp; for example, 1080px - 225px = 855px at
                    // density 3, so a 900px line gets the toggle.
                    if (measureTextWidth(introduceTv) > DeviceInfor
                            .DisplayWidth() - Util.dipToPixel(getActivity(), 75)) {
                        deployTv.setVisibility(View.VISIBLE);
                        deployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                        introduceLayout.setOnClickListener(onClickListener);
                    } else {
                        deployTv.setVisibility(View.GONE);
                    }

                    avatarIv.setImageResource(R.drawable.profile_default_avatar);
                    // The default avatar shows first and the view is tagged with the local path; a
                    // response is applied only when its cache key still equals that tag, so a late
                    // response for another avatar is dropped, and empty bitmaps and errors leave
                    // the default.
                    String path = PATH.getUsrHeadPicPath(detail.mAvatarUrl);
                    avatarIv.setTag(R.id.bitmap_str_key, path);
                    VolleyLoader.getInstance().get(detail.mAvatarUrl, path,
                            new ImageListener() {

                                @Override
                                public void onErrorResponse(ErrorVolley error) {
                                }

                                @Override
                                public void onResponse(final ImageContainer response, boolean isImmediate) {
                                    if (BitmapUtil.isEmpty(response.mBitmap))
                                        return;
                                    String cacheKey = response.mCacheKey;
                                    Object tag = avatarIv
                                            .getTag(R.id.bitmap_str_key);
                                    if (cacheKey.equals(tag)) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                avatarIv.setImageBitmap(response.mBitmap);
                                            }
                                        });
                                    }
                                }
                            });

                }
            }
        });
    }

    /**
     * Measures the full text as one line using only the view's text size; the rest of the Paint
     * stays at its defaults.
     */
    public static float measureTextWidth(TextView textView) {
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        float textWidth = paint.measureText(textView.getText().toString());
        return textWidth;
    }

    /**
     * Bounds are set from the intrinsic size because setCompoundDrawables draws using the
     * drawable's own bounds, and without them the icon would have no size.
     */
    protected void setTopDrawable(TextView textView, int drawableRes) {
        Drawable topDrawable = getResources().getDrawable(drawableRes);
        topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
        textView.setCompoundDrawables(null, topDrawable, null, null);
    }

    /**
     * All these views share one listener that passes the click to onViewClick; this runs from
     * onCreateView and again from reload.
     */
    protected void bindClickListeners() {
        noNetView.setOnClickListener(onClickListener);
        collectNumTv.setOnClickListener(onClickListener);
        commentNumTv.setOnClickListener(onClickListener);
        likeNumTv.setOnClickListener(onClickListener);
        shareNumTv.setOnClickListener(onClickListener);
        headDetailView.setOnClickListener(onClickListener);
        headView.findViewById(R.id.head_intruduce_ll).setOnClickListener(onClickListener);
        titleBarLayout.setOnClickListener(onClickListener);
    }

    /**
     * The owner, meaning a non-empty list user name that matches the signed-in account without
     * regard to case, gets the edit bar instead of the replenish container; everyone else sees the
     * container.
     */
    private void initEditEntrance() {
        if (detail != null && !TextUtils.isEmpty(detail.mUserName) && isOwner()) {
            editContainer = (LinearLayout) rootView.findViewById(R.id.detail_edit_container);
            editBt = (Button) rootView.findViewById(R.id.booklist_edit_bt);
            editAddBook = (LinearLayout) rootView.findViewById(R.id.detail_edit_add_book);
            editContainer.setVisibility(View.VISIBLE);
            replenishContainer.setVisibility(View.GONE);
            editBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing opens only when the list has a name, and a "bklist_edit" event with
                    // the list id is logged first.
                    if (detail != null && !TextUtils.isEmpty(detail.mBeanUpdate.mName)) {
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("bklist", bookListId);
                        BEvent.event("bklist_edit", map);
                        BookListEntrance.openBookListEdit(getActivity(), bookListId, detail.mBeanUpdate.mName);
                    }
                }
            });
            editAddBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Source 3 with request code 4359; onActivityResult turns that code into
                    // needRefresh plus a reload.
                    startAddBook(3, 4359);
                }
            });
        } else {
            replenishContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-safe on both detail and the user name, so it returns false before any detail has
     * loaded.
     */
    private boolean isOwner() {
        return detail != null && detail.mUserName != null &&
                detail.mUserName.equalsIgnoreCase(Account.getInstance().getUserName());
    }

    /**
     * Saves the detail, both counts and the scroll state (first visible position, that row's top
     * offset and the list's progress); onCreateView and onViewStateRestored read the same keys
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("data", detail);
        outState.putInt("mTotalAddBooks", totalAddBooks);
        outState.putInt("mTotalCount", totalCount);
        // bookListView must already exist here, since its position and child offset are read
        // without a null check.
        int position = bookListView.getFirstVisiblePosition();
        outState.putInt("firstItemPosition", position);
        float progress = bookListView.getProgress();
        outState.putFloat("progress", progress);

        int top = 0;
        if (bookListView.getChildAt(0) != null) top = bookListView.getChildAt(0).getTop();
        outState.putInt("firstItemTop", top);
        super.onSaveInstanceState(outState);
    }

    /**
     * On API 21 and above, the scroll position is set at once and set again after the next layout
     * pass; on every API level, progress is restored after a 100 ms delay.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        final int firstItemPosition = savedInstanceState.getInt("firstItemPosition", 0);
        final int firstItemTop = savedInstanceState.getInt("firstItemTop", 0);
        final float progress = savedInstanceState.getFloat("progress", 0);
        if (Build.VERSION.SDK_INT >= 21) {
            bookListView.setSelectionFromTop(firstItemPosition, firstItemTop);
            bookListView.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    bookListView.setSelectionFromTop(firstItemPosition, firstItemTop);
                }
            });
        }
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                bookListView.setProgress(progress);
            }
        }, 100);

    }

    /**
     * Null is ignored and only a visible view changes: gone=true removes it from layout, while
     * false makes it INVISIBLE and keeps its space.
     */
    private void setViewGone(final View view, final boolean gone) {
        if(view==null){
            return;
        }
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(gone?View.GONE:View.INVISIBLE);
        }
    }

    /**
     * Null is ignored, and visibility is set only when the view is not already visible.
     */
    private void showView(final View view) {
        if(view==null){
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request object is created once and reused; loadMoreListener uses it too, and that works
     * because it is attached only after a detail load has run.
     */
    protected void loadData(final boolean refresh) {
        if (bookListRequest == null) {
            bookListRequest = new BookListRequest();
        }
        setViewGone(noNetView, true);
        // A restored fragment draws its saved detail straight away; only the first load (refresh
        // false) shows the spinner, while a reload stays silent.
        if (restored) {
            showData(false);
        } else {
            if (!refresh) {
                showView(loadingBar);
            }
            bookListRequest.requestDetail(bookListId, "false", new ChannelListener() {
                @Override
                public void onChannelEvent(int errorCode, final Object data) {
                    switch (errorCode) {
                        // Only event code 5 is handled; a null payload just hides the spinner and
                        // leaves the current views.
                        case 5:
                            if (data == null) {
                                if (!refresh) {
                                    setViewGone(loadingBar, true);
                                }
                                return;
                            }
                            dataStr = (String) data;

                            // The response is handed to the main looper, and if a transition
                            // animation is running, onAnimation shows it later with the same
                            // refresh flag.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    pendingRefresh = refresh;
                                    if (isAnimating())
                                        pendingShow = true;
                                    else {
                                        pendingShow = false;
                                        showData(pendingRefresh);
                                    }
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    /**
     * Outside a restore this parses dataStr first and returns early when it is empty; during a
     * restore it reuses the detail read from the bundle.
     */
    private void showData(boolean refresh) {
        if(!restored){
            if (!refresh) {
                setViewGone(loadingBar, true);
            }
            if (StringUtil.isEmpty(dataStr)) {
                return;
            } else {
                parseDetail(dataStr);
            }
        }
        updateDetailViews();
    }

    /**
     * detail is cleared before parsing. If msg is not OK (a list that the server doesn't know), or
     * the parser returns null, detail stays null and updateDetailViews draws nothing.
     */
    private void parseDetail(String data) {
        // Book count, the first page of books and the replenish data are filled in order, so a
        // missing key part way through leaves a detail whose later fields were never set.
        detail = null;

        try {

            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                jsonObject = jsonObject.getJSONObject("body");

                // 解析书单实例
                detail = BeanDetailParser.parseDetail(jsonObject);
                if (detail != null) {
                    // totalCount is taken from the header before the books are parsed, so
                    // onLoadedCount compares against the server's total, not the size of this
                    // page.
                    totalCount = detail.mBeanUpdate.mTotalBookCount;
                    JSONArray jsonArrayBooks = jsonObject.getJSONArray("books");
                    detail.mDetailBookList = BeanDetailParser.parseBooks(jsonArrayBooks);// 书单书本

                    // 解析补充书“书本的数量”
                    jsonObject = jsonObject.getJSONObject("addition_books");
                    // The same "total" is read twice: optInt falls back to 0, but the getInt below
                    // still throws when the key is missing, and that lands in the JSONException
                    // catch.
                    detail.mBeanUpdate.mTotalRepNum = jsonObject.optInt("total", 0);

                    // 解析补充书本
                    JSONArray jsonArrayAddBooks = jsonObject.getJSONArray("addition_books");
                    totalAddBooks = jsonObject.getInt("total");
                    detail.mReplenishBookList = BeanDetailParser.parseReplenishBooks(jsonArrayAddBooks);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only adds a like, and only while mLikeAble is "true"; on code 0 it clears that flag,
     * increments the count and marks the user's own lists for refresh.
     */
    private void likeBook() {
        if (detail == null) {
            return;
        }
        if (!BookListUtil.isActionBlocked()) {
            if ("true".equalsIgnoreCase(detail.mLikeAble)) {
                BookListRequest requester = new BookListRequest();
                requester.like(bookListId, new ChannelListener() {

                    @Override
                    public void onChannelEvent(int errorCode, Object returnData) {
                        switch (errorCode) {
                            case 5:
                                if (returnData != null) {

                                    try {
                                        JSONObject jsonObj = new JSONObject((String) returnData);
                                        int code = jsonObj.getInt("code");
                                        // The flag and count on detail change inside the callback,
                                        // and the icon and label update on the UI thread.
                                        if (code == 0) {
                                            detail.mLikeAble = "false";

                                            detail.mLikeNum = ++detail.mLikeNum;

                                            ActivityMyBookList.needRefresh = true;
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    setTopDrawable(likeNumTv, R.drawable.booklist_like_press);
                                                    likeNumTv.setText(APP.getString(R.string.booklist_detail_dolike) + " " + detail.mLikeNum);
                                                }
                                            });
                                            return;
                                        }
                                        // Any other code shows the server's "msg" text as a toast.
                                        String msg = jsonObj.getString("msg");
                                        APP.showToast(msg);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Toggles the favourite: mFavAble "true" adds it and anything else removes it;
     * Util.doubleClickFilter(800) drops a repeat tap, and a list under "check" status only gets a
     * prompt.
     */
    private void collectBook() {
        if (detail == null) {
            return;
        }
        if (!BookListUtil.isActionBlocked()) {
            if (!Util.doubleClickFilter(800)) {
                // 书单审核中;
                if (detail != null && "check".equalsIgnoreCase(detail.mStatus)) {
                    APP.showToast(R.string.booklist_detail_collect_prompt);
                } else {
                    // 可收藏时添加收藏,否则取消收藏;
                    if ("true".equalsIgnoreCase(detail.mFavAble)) {
                        BookListRequest requester = new BookListRequest();
                        requester.addFavorite(bookListId, new ChannelListener() {

                            @Override
                            public void onChannelEvent(int errorCode, Object returnData) {
                                switch (errorCode) {
                                    case 5:
                                        if (returnData != null) {
                                            try {
                                                JSONObject jsonObj = new JSONObject((String) returnData);
                                                int code = jsonObj.getInt("code");
                                                // On success the count goes up by one, the flag
                                                // flips to "false" and the user's list screen is
                                                // marked for refresh before the UI updates.
                                                if (code == 0) {
                                                    detail.mFavNum = ++detail.mFavNum;
                                                    detail.mFavAble = "false";
                                                    ActivityMyBookList.needRefresh = true;
                                                    getActivity().runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + detail.mFavNum);

                                                            setTopDrawable(collectNumTv, R.drawable.booklist_collect_press);
                                                            APP.showToast(R.string.booklist_detail_add_collect_sucess);
                                                        }
                                                    });
                                                } else {
                                                    // Codes 31201 and 31202 fail without a toast; any
                                                    // other failure code shows the server's message.
                                                    if (code == 31201 || code == 31202) {
                                                    } else {
                                                        String msg = jsonObj.getString("msg");
                                                        APP.showToast(msg);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                    } else {
                        BookListRequest requester = new BookListRequest();
                        requester.removeFavorite(bookListId, new ChannelListener() {

                            @Override
                            public void onChannelEvent(int errorCode, Object returnData) {
                                switch (errorCode) {
                                    case 5:
                                        if (returnData != null) {
                                            try {
                                                JSONObject jsonObj = new JSONObject((String) returnData);
                                                int code = jsonObj.getInt("code");
                                                // On success the count goes down by one and the flag
                                                // flips back to "true", which is the reverse of the
                                                // add path.
                                                if (code == 0) {
                                                    detail.mFavNum = --detail.mFavNum;
                                                    detail.mFavAble = "true";
                                                    ActivityMyBookList.needRefresh = true;
                                                    getActivity().runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + detail.mFavNum);


                                                            setTopDrawable(collectNumTv, R.drawable.booklist_collect_normal);
                                                            APP.showToast(R.string.booklist_detail_cancle_collect_sucess);
                                                        }
                                                    });
                                                } else {
                                                    if (code == 31201 || code == 31202) {
                                                    } else {
                                                        String msg = jsonObj.getString("msg");
                                                        APP.showToast(msg);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Dispatches by view identity, so each view must be the same instance the shared listener was
     * bound to.
     */
    protected void onViewClick(View v) {
        if (v == collectNumTv) {
            collectBook();
        } else if (v == shareNumTv) {
            share();
        } else if (v == commentNumTv) {
            if (detail != null && !TextUtils.isEmpty(bookListId)
                    && !TextUtils.isEmpty(detail.mBeanUpdate.mName)) {
                BookListCommentEntrance.openComment(getActivity(), bookListId, detail.mBeanUpdate.mName,
                        detail.mBeanUpdate.mCanAdd);
            }
        } else if (v == likeNumTv) {
            likeBook();
        } else if (v == loadMoreView) {
            if (detail != null && !TextUtils.isEmpty(bookListId)
                    && !TextUtils.isEmpty(detail.mBeanUpdate.mName)) {
                // 加载书单详情补充更多;
                BookListEntrance.openReplenishMore(APP.getCurrActivity(), detail.mBeanUpdate.mTotalRepNum
                        , bookListId, detail.mBeanUpdate.mName, detail.mBeanUpdate.mCanAdd);
            }
        } else if (v == noNetView) {
            // Retrying with no connection only shows a toast; with one, it runs a full load that
            // shows the spinner again.
            if (DeviceInfor.getNetType(getActivity()) == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            } else {
                loadData(false);
            }

        } else if (v == headDetailView) {

            // The icon's tag records whether the introduction panel is open: null or "false" opens
            // it and logs tg=1, and "true" closes it, logs tg=0 and also collapses the expanded
            // description.
            Object introduceLayoutTag = introduceIv.getTag();
            if (introduceLayoutTag == null) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "1");
                BEvent.event("bklistDetail_click", map);
                introduceIv.setTag("true");
                introduceContainer.setVisibility(View.VISIBLE);
                introduceIv.startAnim();
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bookshelf_menu_enter);
                animation.setInterpolator(new OvershootInterpolator(1.5f));
                animation.setDuration(250);
                introduceContainer.startAnimation(animation);
            } else {
                String tag = (String) introduceLayoutTag;
                if ("true".equalsIgnoreCase(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    BEvent.event("bklistDetail_click", map);
                    introduceIv.setTag("false");
                    introduceIv.endAnim();
                    deployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                    introduceLayout.setTag("false");
                    hideIntroTv.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.options_panel_exit);
                    animation.setInterpolator(new OvershootInterpolator(1.5f));
                    animation.setDuration(250);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The container is hidden only after the exit animation ends, posted
                            // through the handler so the animation can finish drawing first.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    introduceContainer.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    introduceContainer.startAnimation(animation);
                } else {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "1");
                    BEvent.event("bklistDetail_click", map);
                    introduceIv.setTag("true");
                    introduceContainer.setVisibility(View.VISIBLE);
                    introduceIv.startAnim();
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bookshelf_menu_enter);
                    animation.setInterpolator(new OvershootInterpolator(1.5f));
                    animation.setDuration(250);
                    introduceContainer.startAnimation(animation);
                }
            }
        } else if (v == introduceLayout) {
            // The tag toggles the expanded description: null or "false" expands it and "true"
            // collapses it; this view gets the listener only in updateDetailViews, so detail is
            // set by the time it is clicked.
            Object tag = introduceLayout.getTag();
            if (tag == null) {
                deployTv.setText(APP.getString(R.string.booklist_detail_up));
                introduceLayout.setTag("true");
                hideIntroTv.setVisibility(View.VISIBLE);
                hideIntroTv.setText(detail.mBeanUpdate.mDescription);
            } else {
                String strTag = (String) tag;
                if ("true".equalsIgnoreCase(strTag)) {
                    deployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                    introduceLayout.setTag("false");
                    hideIntroTv.setVisibility(View.GONE);
                } else {
                    deployTv.setText(APP.getString(R.string.booklist_detail_up));
                    introduceLayout.setTag("true");
                    hideIntroTv.setVisibility(View.VISIBLE);
                    hideIntroTv.setText(detail.mBeanUpdate.mDescription);
                }
            }
        }
    }

    /**
     * Out-of-range positions are ignored; the slot is tagged with the local path before the fetch,
     * so a response whose cache key no longer matches the slot's tag is dropped, and a cached
     * bitmap is applied at once.
     */
    private void loadCover(final int position) {
        if (detail != null && detail.mDetailBookList != null) {
            int detailBookListSize = detail.mDetailBookList.size();
            if (position < detailBookListSize) {
                final BeanDetailBook bean = (BeanDetailBook) detail.mDetailBookList.get(position);
                String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(bean.mBookCoverUrl);
                headDetailView.setDrawableTag(position, filePath);
                Bitmap localBitmap = VolleyLoader.getInstance().getCachedBitmap(filePath);
                if (BitmapUtil.isEmpty(localBitmap)) {
                    VolleyLoader.getInstance().get(bean.mBookCoverUrl,
                            filePath, new ImageListener() {

                                @Override
                                public void onErrorResponse(ErrorVolley error) {
                                }

                                @Override
                                public void onResponse(final ImageContainer response, boolean isImmediate) {
                                    if (BitmapUtil.isEmpty(response.mBitmap))
                                        return;
                                    String cacheKey = response.mCacheKey;
                                    Object drawableTag = headDetailView.getDrawableTag(position);
                                    if (cacheKey.equals(drawableTag)) {
                                        setCover(position, response.mBitmap, response.mCacheKey);
                                    }
                                }
                            });
                } else {
                    setCover(position, localBitmap, filePath);
                }
            }
        }
    }

    /**
     * Draws the cover into its slot; the first cover whose file blurs successfully fills the
     * background slot, and any Throwable from blurring leaves the header without a background.
     */
    private void setCover(final int position, Bitmap bitmap, String bgPath) {
        headDetailView.setDrawable(position, new BitmapDrawable(bitmap));
        headDetailView.invalidate();


        if (!blurDone) {
            try {
                Bitmap bgBitmap = ImageBlur.blur(getActivity(), bgPath, 13);
                if (bgBitmap != null) {
                    // 下标4为模糊背景
                    headDetailView.setDrawable(4, new BitmapDrawable(bgBitmap));
                    blurDone = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flag sent with each page request; the base class sends "false", the same literal loadData
     * uses for the detail request.
     */
    protected String getRequestFlag() {
        return "false";
    }

    /**
     * One shared listener instance, so every bound view reaches onViewClick, which tells them
     * apart by reference.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    protected ViewLoadMore.ILoadMoreListener loadMoreListener = new ViewLoadMore.ILoadMoreListener() {
        @Override
        public void onLoadMore() {
            // For example, with page 2, a body of 20 books appends them (page becomes 3) and adds
            // 20 to loadedCount; an empty body ends paging and builds the replenish footer.
            if (hasMore && !loadingMore) {
                loadingMore = true;
                bookListRequest.requestBooks(bookListId, page, getRequestFlag(),
                        new ChannelListener() {
                            @Override
                            public void onChannelEvent(int errorCode, Object returnData) {
                                switch (errorCode) {
                                    case 5:
                                        if (returnData == null) {
                                            onLoadFailed();
                                            return;
                                        }
                                        // This local copy shadows the field of the same name, so
                                        // the field used by showData keeps the detail response.
                                        String dataStr = (String) returnData;
                                        JSONArray arr = new JSONArray();
                                        try {
                                            JSONObject dataObj = new JSONObject(dataStr);
                                            String msg = dataObj.getString("msg");
                                            if ("OK".equalsIgnoreCase(msg)) {
                                                arr = dataObj.getJSONArray("body");
                                                // Any failure, such as a msg that is not OK, a null
                                                // body, an unparsable or empty parse, or an
                                                // exception, goes through onLoadFailed, which clears
                                                // only the in-flight flag.
                                                if (arr == null) {
                                                    onLoadFailed();
                                                    return;
                                                }
                                                if (arr.length() == 0) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hasMore = false;
                                                            updateReplenish();// 当前书单全部加载完成,加载【补充】第一部分的缩略;
                                                            loadingMore = false;
                                                        }
                                                    });
                                                } else {
                                                    final ArrayList<AbsBeanDetail> list = BeanDetailParser.parseBooks(arr);
                                                    if (list != null && list.size() > 0) {
                                                        appendBooks(list);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onLoadedCount(list.size());
                                                                loadingMore = false;
                                                            }
                                                        });
                                                    } else {
                                                        onLoadFailed();
                                                    }
                                                }
                                            } else {
                                                onLoadFailed();
                                            }
                                        } catch (Exception e) {
                                            onLoadFailed();
                                            break;
                                        }

                                        break;
                                    // Event code 0 puts the list into its no-network footer and
                                    // clears the in-flight flag so a later scroll can retry.
                                    case 0:
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                bookListView.setNoNet();
                                                loadingMore = false;
                                            }
                                        });

                                        break;
                                }
                            }
                        });
            }
        }
    };

    private void resetBlur() {
        blurDone = false;
    }

    /**
     * JSON field names for a single book entry.
     */
    class BookKeys {
        static final String LIKABLE = "likable";
        static final String DESCRIPTION = "description";
        static final String COVER = "cover";
        static final String IS_ISBN = "is_isbn";
        static final String BOOK_TYPE = "book_type";
        static final String FEE_UNIT = "fee_unit";
        static final String NAME = "name";
        static final String LIKE = "like";
        static final String COPYRIGHT = "copyright";
        static final String AUTHOR = "author";
        static final String READABLE = "readable";
        static final String ID = "id";
        static final String IS_REMOVED = "is_removed";
        static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
    }

    /**
     * JSON field names for the list header; TOTAL and ADDITION_TOTAL both name the key "total",
     * which is used in different objects.
     */
    class BookListKeys {

        static final String UPDATE_TIME = "update_time";
        static final String DESCRIPTION = "description";
        static final String COMMENT_NUM = "comment_num";
        static final String TOTAL = "total";
        static final String USER_NICK = "user_nick";
        static final String CAN_ADD = "can_add";
        static final String CREATE_TIME = "create_time";
        static final String NAME = "name";
        static final String IS_PUBLIC = "is_public";
        static final String ID = "id";
        static final String COUNT = "count";
        static final String LIKE = "like";
        static final String USER_LEVEL = "user_level";
        static final String ADDITION_BOOKS = "addition_books";
        static final String ADDITION_TOTAL = "total";
        static final String BOOKS = "books";
        static final String USER_NAME = "user_name";
        static final String FAV_NUM = "fav_num";
        static final String TAGS = "tags";
        static final String TYPE = "type";
        static final String LIKABLE = "likable";
        static final String FAVORITE_ABLE = "favorite_able";
        static final String AVATAR = "avatar";
        static final String STATUS = "status";
    }

    /**
     * JSON field names for a comment entry.
     */
    class CommentKeys {
        static final String NICK_NAME = "nick_name";
        static final String CMNT_ID = "cmnt_id";
        static final String NAME = "name";
        static final String BOOK_ID = "book_id";
        static final String AUTHOR = "author";
        static final String LIKE_NUM = "like_num";
    }

    /**
     * Follows immersive mode, and initViews sizes the status spacer and header from it;
     * needsetFitsSystemWindows returns the opposite, so content is padded only when it is not
     * drawn under the status bar.
     */
    @Override
    public boolean isTranslucentStatus() {
        return getIsImmersive();
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return !isTranslucentStatus();
    }

    /**
     * Called as the header scrolls; the value is saved so onResume can apply it again.
     */
    @Override
    public void onHeadOffsetChanged(boolean isup) {
        statusBarClosed = isup;
        getCoverFragmentManager().setStatusBarMode(isup);
    }

    /**
     * Unregisters the trends view registered in initViews, then sets the status bar mode back to
     * true for whatever screen is shown next.
     */
    @Override
    public void onDestroy() {
        TrendsHelper.unregister(playTrendsView);
        super.onDestroy();
        getCoverFragmentManager().setStatusBarMode(true);
    }

    /**
     * Night mode changes are passed to the list so it can restyle its rows and footers.
     */
    @Override
    public void onNightChanged() {
        bookListView.refreshTheme();
    }

    /**
     * Null-checked because the container exists only after initViews has run.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        if (replenishContainer != null) {
            replenishContainer.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }
}
