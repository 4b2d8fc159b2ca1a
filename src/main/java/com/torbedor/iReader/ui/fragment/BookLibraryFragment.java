/*
 * Hosts a horizontally paged set of channel pages under an app bar with a search box, scan icon,
 * category link, audio entry and a more-channels button. onCreateView builds the pager from the
 * channel map's "channel_my" list and wires the tab strip, then bindListeners routes tab clicks,
 * swipes and adapter callbacks into onChannelSelected. That method finds a scroll-linkage view
 * inside the selected page and ties its vertical scroll to the pager offset, the main content
 * offset and, through applyVerticalOffset, the float views of the current page and its neighbours.
 * Lifecycle calls, back presses and handler lookups are forwarded to the adapter's current page.
 * linkageItem, linkageAtTop and verticalOffset are shared state changed by these callbacks.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.adThird.GdtActionTracker;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelListManager;
import com.torbedor.iReader.bookshelf.ui.CaptureLauncher;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookLibraryPresenter;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import trends.TrendsHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {

    /**
     * Duration in milliseconds of the scroll-to-top animation started by scrollToTop.
     */
    private static final long ANIM_DURATION = 500;

    /**
     * Last value passed to applyVerticalOffset and returned by getVerticalOffset; stays 0 until a
     * linkage page reports its position.
     */
    private int verticalOffset = 0;
    /**
     * Set in onCreateView to 50dp in pixels minus one, and used as the upper bound for half the
     * linkage scroll; at density 2.0 it is 100 - 1 = 99.
     */
    private int maxOffset;
    /**
     * System scaled touch slop; a vertical delta must exceed it before the linkage listener treats
     * the move as a manual swipe up or down.
     */
    private float touchSlop;


    private ImageView shadeImage;
    private TextView categoryText;
    private PlayTrendsView playTrendsView;
    private LinearLayout appBar;
    private EditText searchInput;
    private ViewGroup searchInputContainer;
    private RelativeLayout contentContainer;
    private SlidingCenterTabStrip channelStrip;
    private LibraryFrameLayout mainContent;
    private ImageView moreChannelIcon;
    private Drawable moreChannelDrawable;
    private InterceptScrollViewPager channelViewPager;


    private ChannelPagerAdapter channelAdapter;
    /**
     * True while the scroll-to-top animator runs, so scrollToTop starts no second animation until
     * onAnimationEnd clears it.
     */
    private boolean animating;
    private ImageView scanIcon;
    private CustomNestedScrollView nestedScrollView;
    /**
     * Created lazily in showGuideIfNeeded and dismissed and cleared in dismissGuide.
     */
    private GuideHelper freeChannelGuide;

    /**
     * Scroll source found in the selected page; only this one item holds the linkage listener, and
     * the previous item's listener is removed first.
     */
    private ILibraryTabLinkageItem linkageItem;
    /**
     * Set by the tab-click listener and read then cleared in onPageSelected, so the selection
     * event reports "click" instead of "slide".
     */
    private boolean tabClicked = false;
    /**
     * True when the main content has been put back at offset 0, false after the linkage listener
     * collapses it to maxOffset.
     */
    private boolean linkageAtTop = true;

    /**
     * Set by refreshSearchHint; when true the search box hint holds a hot word that the click
     * listener passes to the search plugin.
     */
    private boolean hasSearchKeys = false;

    public BookLibraryFragment() {
        super();
        // The presenter is bound to this fragment at construction, before any view exists.
        BookLibraryPresenter presenter = new BookLibraryPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public Handler getHandler() {
        // Runnables posted by updateChannels and onChannelSelected go to the current page's
        // handler; before the adapter exists or with no current page the base handler is used.
        return channelAdapter != null && channelAdapter.getCurrentFragment() != null
                ? channelAdapter.getCurrentFragment().getHandler() : super.getHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booklibrary, container, false);
        searchInput = view.findViewById(R.id.et_search_input_view);
        appBar = view.findViewById(R.id.appbar);
        scanIcon = view.findViewById(R.id.iv_search_scan);
        shadeImage = view.findViewById(R.id.iv_shade_img);
        categoryText = view.findViewById(R.id.tv_category);
        playTrendsView = (PlayTrendsView) view.findViewById(R.id.audio_playentry_booklibrary);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
        // Clears only the left padding and keeps the top, right and bottom values set by
        // setDefaultPadding.
        playTrendsView.setPadding(0, playTrendsView.getPaddingTop(), playTrendsView.getPaddingRight(), playTrendsView.getPaddingBottom());
        // Registration is paired with unregister in onDestroy.
        TrendsHelper.register(playTrendsView);
        searchInputContainer = view.findViewById(R.id.ll_search_input_view);
        contentContainer = view.findViewById(R.id.fl_content_container);
        mainContent = view.findViewById(R.id.main_content);
        channelStrip = view.findViewById(R.id.channel_strip);
        moreChannelIcon = view.findViewById(R.id.iv_more_channel);
        channelViewPager = view.findViewById(R.id.channel_viewpager);
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        // The drawable is tinted with the theme image color; onThemeChanged repeats these steps
        // with a fresh drawable when the theme changes.
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);
        // Pages come from the "channel_my" entry of the channel map, cast to an ArrayList for the
        // adapter.
        ArrayList<Channel> channelList = (ArrayList) ChannelListManager.getInstance().getChannelMap().get("channel_my");
        channelAdapter = new ChannelPagerAdapter(getCoverFragmentManager(), channelList, nestedScrollView, this);
        channelViewPager.setAdapter(channelAdapter);
        // Called after setAdapter so the adapter is attached to the pager it serves.
        channelAdapter.bindViewPager(channelViewPager);
        // Keeps one page on each side alive, the same window of up to three pages that
        // applyVerticalOffset updates.
        channelViewPager.setOffscreenPageLimit(1);
        // Example: at density 3.0, 50dp is 150 px, so maxOffset is 149.
        maxOffset = Util.dipToPixel(getResources(), 50) - 1;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The pager starts at the full offset, matching a linkage scroll of zero.
        channelViewPager.setOffset(maxOffset);
        channelStrip.setAutoCenter(true);
        // The strip is bound after the adapter is set so it can build its tabs from the pager's
        // pages.
        channelStrip.setViewPager(channelViewPager);
        addThemeView(channelStrip);
        // Must run after every view above is found, since the listeners reference them directly.
        bindListeners();
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            // With a transparent status bar the main content is pushed down by the status bar
            // height, keeping the other paddings.
            mainContent.setPadding(mainContent.getPaddingLeft(), Util.getStatusBarHeight(), mainContent.getPaddingRight(), mainContent.getPaddingBottom());
        }
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        ((ViewGroup) view).setClipToPadding(false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base class tears the fragment down, mirroring the register call
        // in onCreateView.
        TrendsHelper.unregister(playTrendsView);
        super.onDestroy();
    }

    /**
     * 外部针对Tab的选择
     */
    public void selectChannel(final int index) {
        // Indexes at or past the adapter's count are ignored, and nothing happens before
        // onCreateView has set the pager.
        if (channelViewPager != null && index < channelViewPager.getAdapter().getCount()) {
            channelViewPager.setCurrentItem(index);
        }
    }


    private void bindListeners() {
        channelAdapter.setPageSelectListener(new ChannelPagerAdapter.PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                // Acts only when the reported page is still the pager's current item, so a
                // callback for a page that is no longer shown does not rebind linkage.
                if (position == channelViewPager.getCurrentItem()) {
                    onChannelSelected(position);
                }
            }
        });
        channelStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // 埋点，tab选择
                try {
                    // Builds the tab-selection tracking event; the try block keeps any failure in
                    // tracking from stopping the selection handling below.
                    EventMapData data = new EventMapData();
                    data.page_type = "top_nav";
                    data.cli_res_type = "freq";
                    data.cli_res_name = channelStrip.getSelectedTab() == null ? "" : channelStrip.getSelectedTab().name;
                    ArrayMap<String, String> extMap = new ArrayMap<>();
                    extMap.put("act_type", tabClicked ? "click" : "slide");
                    data.ext = extMap;
                    Util.clickEvent(data);
                } catch (Throwable throwable) {
                    // do nothing
                }
                // Cleared after reporting so a later swipe-driven selection is reported as
                // "slide".
                tabClicked = false;
                onChannelSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset
                    , int positionOffsetPixels) {
                // While pages scroll, the pager's parent is told not to intercept touches, so the
                // horizontal drag is not taken over by the enclosing layout.
                channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Web view timers are paused while the pager is dragging or settling and resumed
                // once it is idle.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    APP.resumeWebViewTimers();
                } else {
                    APP.pauseWebViewTimers();
                }
            }
        });
        channelStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                tabClicked = true;
                // Nearby tabs animate and distant ones jump: from page 1, tabs 0 to 3 scroll
                // smoothly, tab 4 or beyond switches without animation.
                if (Math.abs(channelViewPager.getCurrentItem() - position) <= 2) {
                    channelViewPager.setCurrentItem(position, true);
                } else {
                    channelViewPager.setCurrentItem(position, false);
                }
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a hot word in the hint, that word is passed to the search plugin; otherwise
                // the plain search is opened and the search is logged to both trackers.
                if (hasSearchKeys && searchInput != null) {
                    PluginFactory.launchSearchPlugin(getActivity(), 2, searchInput.getHint().toString());
                } else {
                    PluginFactory.launchSearchPlugin(getActivity(), 2);
                    GdtActionTracker.logSearch();
                    TDHelper.onEvent(getActivity(), "bkstore2search");
                }
            }
        });
        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan(getActivity());
            }
        });
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the online category page as a new web fragment on the cover fragment
                // manager.
                getCoverFragmentManager().startFragment(WebFragment.newInstance(URL.URL_ONLINE_CATEGORY));

            }
        });
        moreChannelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BEvent.event("channel-all");
                Bundle args = new Bundle();
                // The channel manager receives the current index and the adapter's list; its close
                // listener feeds the result back through updateChannels.
                args.putInt("currSelected", channelViewPager.getCurrentItem());
                args.putParcelableArrayList("original_channels", channelAdapter.getChannels());
                ChannelManagerFragment manage = ChannelManagerFragment.newInstance(args);
                getCoverFragmentManager().startFragment(manage);
                manage.setCloseListener(new ChannelManagerFragment.ChannelCloseListener() {
                    @Override
                    public void onChannelsClosed(ArrayList<Channel> myChannelList, int selected, boolean listChanged) {
                        updateChannels(myChannelList, selected, listChanged);
                    }
                });
                EventMapData data = new EventMapData();
                data.page_type = "top_nav";
                data.cli_res_type = "more";
                Util.clickEvent(data);
            }
        });
    }

    /**
     * 更换皮肤
     */
    @Override
    public void onThemeChanged(boolean refreshAll) {
        super.onThemeChanged(refreshAll);
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        // The drawable is reloaded and retinted so the icon picks up the new theme color, along
        // with the app bar background and the audio entry color.
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
    }

    public void updateChannels(final ArrayList<Channel> myChannels, final int selected, final boolean listChanged) {
        // Work is posted to the current page's handler and runs after the channel manager returns.
        // A changed list is copied into the adapter, the adapter is reattached to the pager and
        // strip so pages and tabs rebuild, and the selected index is shown; a null list clears the
        // adapter and paints the pager white. An unchanged list only moves to the selected index,
        // with the same two-page smooth-scroll rule as tab clicks.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listChanged) {
                    if (myChannels == null) {
                        channelAdapter.setChannels((ArrayList<Channel>) null);
                        channelViewPager.setBackgroundColor(Color.WHITE);
                    } else {
                        // A copy is handed over, so later edits to the manager's list do not
                        // change the adapter's channels.
                        channelAdapter.setChannels(new ArrayList<>(myChannels));
                    }
                    // Setting the adapter again makes the pager rebuild its pages for the new list
                    // before the strip is rebound.
                    channelViewPager.setAdapter(channelAdapter);
                    channelStrip.setViewPager(channelViewPager);
                    channelViewPager.setCurrentItem(selected);
                } else if (channelViewPager.getCurrentItem() != selected) {
                    if (Math.abs(channelViewPager.getCurrentItem() - selected) <= 2) {
                        channelViewPager.setCurrentItem(selected, true);
                    } else {
                        channelViewPager.setCurrentItem(selected, false);
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each lifecycle callback here is forwarded to the adapter's current page so the visible
        // channel page follows this fragment's state.
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStop();
        }
        // The guide is dismissed on stop and pause so it is not left over a hidden screen.
        dismissGuide();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onPause();
        }
        dismissGuide();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onResume();
        }
        // On resume the guide may be shown and a new random hot word is put in the search hint.
        showGuideIfNeeded();
        refreshSearchHint();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStart();
        }
    }

    public void scrollToTop() {
        // A web page that is scrolled down animates back to the top; a web page already at the
        // top, or tapped while the animation is still running, is reloaded instead. Other pages
        // handle it through onSmoothScrollToTop.
        if (channelAdapter.getCurrentFragment() instanceof WebFragment) {
            final CustomWebView currentWebView = ((WebFragment) channelAdapter.getCurrentFragment()).getWebView();
            if (currentWebView != null) {
                final int scrollY = currentWebView.getScrollY();
                if (scrollY > 0 && !animating) {
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int curValue = (int) animation.getAnimatedValue();
                            float percent = curValue / 100.0f;
                            // The animated value runs 1 to 100 as a percentage of the start
                            // position: with scrollY 800, value 25 scrolls to 800 - 200 = 600 and
                            // value 100 scrolls to 0.
                            currentWebView.scrollTo(0, (int) (scrollY - scrollY * percent));
                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }
                    });
                    valueAnimator.setDuration(ANIM_DURATION);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.start();

                    // 埋点，回页面顶部
                    Map<String, String> data = new ArrayMap<>();
                    data.put("page_type", "tab_bar");
                    data.put("cli_res_type", "fn_tab");
                    data.put("cli_res_id", String.valueOf(1));
                    data.put("act_type", "top");
                    BEvent.clickEvent(data, true, null);
                } else {
                    // 埋点 tab下拉刷新
                    currentWebView.reload();
                    EventMapData mapData = new EventMapData();
                    mapData.biz_type = "";
                    mapData.page_type = "freq";
                    mapData.page_name = ((WebFragment) channelAdapter.getCurrentFragment()).getPageName();
                    mapData.page_key = ((WebFragment) channelAdapter.getCurrentFragment()).getPageKey();
                    mapData.cli_res_type = "tab_pull";
                    Util.clickEvent(mapData);
                }
            }
        } else if (channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onSmoothScrollToTop();
        }
    }

    public void startScan(Activity activity) {
        CaptureLauncher.launch(activity);
    }

    @Override
    public boolean onBackPress() {
        // The guide is dismissed first; the current page then decides whether it consumes the back
        // press, falling back to the base class when no page exists.
        dismissGuide();
        return channelAdapter.getCurrentFragment() != null
                ? channelAdapter.getCurrentFragment().onBackPress() : super.onBackPress();
    }

    @Override
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        super.replaceFragment(oldFragment, newFragment);
        // After the base class performs the swap, the adapter is told about it through
        // onFragmentReplaced.
        channelAdapter.onFragmentReplaced(oldFragment, newFragment);
    }

    private void showGuideIfNeeded() {
        // Returns unless the fragment is showing and GuideManager allows the "guide_free_channel"
        // guide; the guide is then shown anchored to the strip 300 ms later.
        if (!isShowing() || !GuideManager.shouldShowGuide("guide_free_channel", 1002)) {
            return;
        }
        channelStrip.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An existing helper is reused; dismissGuide nulls it so the next showing creates
                // a fresh one.
                if (freeChannelGuide == null) {
                    freeChannelGuide = new GuideHelper();
                }
                freeChannelGuide.show(getActivity(), channelStrip,
                        "guide_free_channel");
            }
        }, 300);
    }


    private void dismissGuide() {
        if (freeChannelGuide != null) {
            freeChannelGuide.dismiss();
            freeChannelGuide = null;
        }
    }

    /**
     * 获取移动偏移量
     */
    public int getVerticalOffset() {
        return verticalOffset;
    }

    private void onChannelSelected(final int position) {
        // Returns when the adapter, its list, the selected channel, its fragment client or the
        // fragment is missing.
        if (channelAdapter == null || channelAdapter.getChannels() == null
                || channelAdapter.getChannels().get(position) == null || channelAdapter.getChannels().get(position).mFragmentClient == null) {
            return;
        }
        BaseFragment currFragment = channelAdapter.getChannels().get(position).mFragmentClient.getFragment();
        if (currFragment == null) {
            return;
        }
        // The previous item's listener is removed first so the old page stops driving the offsets.
        if (linkageItem != null) {
            linkageItem.setOnScrollChangedListener(null);
            linkageItem = null;
        }
        linkageItem = findLinkageItem((ViewGroup) currFragment.getView());
        if (linkageItem != null) {
            // Runs 50 ms later on the current page's handler and rechecks linkageItem, since it
            // may have been cleared in the meantime.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (linkageItem == null) {
                        return;
                    }
                    // Half the custom scroll Y is used as the offset. Example with maxOffset 99:
                    // scrollY 60 gives 30 and a pager offset of 69, while scrollY 400 gives 200,
                    // clamped to 99, and a pager offset of 0.
                    final int realOffset = linkageItem.getCustomScrollY() / 2;
                    linkageAtTop = mainContent.isAtTop();
                    // At the top the pager may spread and takes its offset from the scroll; below
                    // the top, spreading is allowed only once half the scroll reaches maxOffset.
                    if (linkageAtTop) {
                        channelViewPager.setIsCanSpread(true);
                        int offset = maxOffset - (realOffset > maxOffset ? maxOffset : realOffset);
                        channelViewPager.setOffset(offset);
                    } else if (realOffset < maxOffset) {
                        channelViewPager.setIsCanSpread(false);
                    } else {
                        channelViewPager.setIsCanSpread(true);
                    }
                    // The float offset is the pager's translation minus maxOffset, so a
                    // translation equal to maxOffset gives 0.
                    applyVerticalOffset((int) (channelViewPager.getTranslationY() - maxOffset));
                    linkageItem.setOnScrollChangedListener(new OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged(ILibraryTabLinkageItem callBack, int dx, int dy) {
                            int offset = callBack.getCustomScrollY() / 2;
                            // A callback with dx and dy both -1, or a small offset while the pager
                            // can spread, puts the main content back at offset 0 when it is not
                            // already there, and skips the rest of this update.
                            if ((dx == -1 && dy == -1
                                    || (offset < maxOffset && channelViewPager.isCanSpread()))
                                    && !linkageAtTop) {
                                linkageAtTop = true;
                                mainContent.setOffset(0);
                                return;
                            }


                            if (channelViewPager.isCanSpread()) {
                                // While spreading is allowed, the pager offset follows the scroll,
                                // clamped as in the initial setup.
                                int viewPagerOffset = maxOffset - (offset > maxOffset ? maxOffset : offset);
                                channelViewPager.setOffset(viewPagerOffset);
                            }
                            // 手动向上滑动
                            if (dy > 0 && dy > touchSlop) {
                                // A swipe up past the touch slop collapses the main content to
                                // maxOffset once half the scroll reaches maxOffset; below that it
                                // restores offset 0 only while the pager can spread.
                                if (offset >= maxOffset) {
                                    mainContent.setOffset(maxOffset);
                                    channelViewPager.setIsCanSpread(true);
                                    linkageAtTop = false;
                                } else if (channelViewPager.isCanSpread()) {
                                    mainContent.setOffset(0);
                                    linkageAtTop = true;
                                }
                            }
                            // 手动向下滑动
                            else if (dy < 0 && dy < -touchSlop
                                    && offset >= maxOffset) {
                                // A swipe down past the touch slop with the offset at or beyond
                                // maxOffset restores the main content to 0 and re-enables
                                // spreading.
                                mainContent.setOffset(0);
                                linkageAtTop = true;
                                channelViewPager.setIsCanSpread(true);
                            }
                            // Each scroll update ends by pushing the pager's translation through
                            // to the float views.
                            applyVerticalOffset((int) (channelViewPager.getTranslationY() - maxOffset));
                        }
                    });
                }
            }, 50);
        }

    }

    private ILibraryTabLinkageItem findLinkageItem(ViewGroup viewGroup) {
        // Depth-first search in child order, returning the first view implementing
        // ILibraryTabLinkageItem; a null group or no match gives null.
        if (viewGroup == null) {
            return null;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ILibraryTabLinkageItem) {
                return (ILibraryTabLinkageItem) child;
            } else if (child instanceof ViewGroup) {
                ILibraryTabLinkageItem item = findLinkageItem((ViewGroup) child);
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    private void applyVerticalOffset(int verticalOffset) {
        // The offset is stored before any checks, so getVerticalOffset reflects it even when no
        // float view moves.
        this.verticalOffset = verticalOffset;
        int appliedOffset = verticalOffset;
        if (channelViewPager != null) {
            int curPos = channelViewPager.getCurrentItem();
            ArrayList<Channel> channels = channelAdapter.getChannels();
            // With no channels nothing is moved.
            if (channels == null || channels.size() == 0) {
                return;
            }
            // The window is the current page and up to one neighbour per side: with 5 channels,
            // page 0 covers 0 to 1, page 2 covers 1 to 3, page 4 covers 3 to 4, and a single
            // channel covers only 0.
            int startIndex = curPos;
            int endIndex = curPos;
            if (curPos > 0) {
                startIndex = curPos - 1;
            }
            if (curPos < channels.size() - 1) {
                endIndex = curPos + 1;
            }
            for (int i = startIndex; i <= endIndex; i++) {
                Channel channel = channels.get(i);
                // Channels whose fragment or float view is not available are skipped instead of
                // ending the loop.
                if (channel == null || channel.mFragmentClient == null
                        || channel.mFragmentClient.getFragment() == null
                        || channel.mFragmentClient.getFragment().mFloatView == null) {
                    continue;
                }
                // The sign is inverted: an offset of -99 moves the float view down by 99 and sets
                // the same outside offset.
                channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-appliedOffset);
                channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-appliedOffset);
            }
        }
    }

    /**
     * 设置网络回来的搜索热词
     */
    public void refreshSearchHint() {
        if (searchInput != null) {
            // Picks a random hot word from APP.mSearchKeys when any exist, otherwise the default
            // hint; the flag tells the search click listener which launch to use.
            if (APP.mSearchKeys != null && APP.mSearchKeys.size() > 0) {
                searchInput.setHint(APP.mSearchKeys.get(new Random().nextInt(APP.mSearchKeys.size())));
                hasSearchKeys = true;
            } else {
                searchInput.setHint(R.string.search_hint_text);
                hasSearchKeys = false;
            }
        }

    }

}
