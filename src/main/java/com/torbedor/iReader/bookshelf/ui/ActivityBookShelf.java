package com.torbedor.iReader.bookshelf.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.vellelor.iReader.ui.activity.SelectBook.UpdateUserGuideActivity;

/**
 * The main screen: a bottom bar of four MainTabItemView tabs (0 shelf, 1 store, 2 discover,
 * 3 mine) over the content of the selected tab. Each tab's fragment is the class named in
 * TAB_FRAGMENTS; a tab whose fragment is not in the build holds nothing.
 */
public class ActivityBookShelf extends ActivityBase implements View.OnClickListener {

    /** True from the screen's creation to its destruction (read by the start screens). */
    public static boolean isShowing;

    /** The intent extra that picks the tab to show (0 to 3). */
    public static final String EXTRA_TAB = "tab";

    public static final int TAB_SHELF = 0;
    public static final int TAB_STORE = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_MINE = 3;

    static final String[] TAB_FRAGMENTS = {
            "com.torbedor.iReader.bookshelf.ui.BookShelfFragment",
            "com.torbedor.iReader.ui.fragment.BookLibraryFragment",
            "com.torbedor.iReader.ui.fragment.DiscoverFragment",
            "com.torbedor.iReader.ui.fragment.MineFragment"
    };
    private static final int[] TAB_NAMES = {
            R.string.main_tab_bookshelf, R.string.main_tab_store, R.string.main_tab_discover, R.string.main_tab_mine
    };
    private static final int[][] TAB_ICONS = {
            {R.drawable.main_tab_bookshelf_normal, R.drawable.main_tab_bookshelf_selected},
            {R.drawable.main_tab_store_normal, R.drawable.main_tab_store_selected},
            {R.drawable.main_tab_discover_normal, R.drawable.main_tab_discover_selected},
            {R.drawable.main_tab_mine_normal, R.drawable.main_tab_mine_selected}
    };
    private static final String STATE_TAB = "current_tab";

    private final MainTabItemView[] mTabs = new MainTabItemView[TAB_FRAGMENTS.length];
    private int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window uses it from the start.
        setTheme(R.style.main_style);
        super.onCreate(savedInstanceState);
        isShowing = true;
        setContentView(R.layout.activity_bookshelf);
        LinearLayout bar = (LinearLayout) findViewById(R.id.main_tab_bar);
        for (int i = 0; i < mTabs.length; i++) {
            MainTabItemView tab = new MainTabItemView(this, i);
            tab.setTopIconResId(TAB_ICONS[i][0], TAB_ICONS[i][1]);
            tab.setBottomText(getString(TAB_NAMES[i]));
            // The tag is the tab's index, which onClick reads back.
            tab.setTag(i);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 makes the four tabs share the bar evenly.
            bar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            mTabs[i] = tab;
        }
        // A recreated screen returns to its saved tab; otherwise the intent picks. An index
        // outside 0 to 3 is ignored by selectTab, and then no tab is shown.
        int tab = savedInstanceState != null ? savedInstanceState.getInt(STATE_TAB, TAB_SHELF)
                : getIntent().getIntExtra(EXTRA_TAB, TAB_SHELF);
        selectTab(tab);
        // The guide runs only on a fresh start, not when the screen is recreated.
        if (savedInstanceState == null) {
            showFirstRunGuide();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent.
        setIntent(intent);
        // Without the extra the shown tab stays.
        if (intent.hasExtra(EXTRA_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_TAB, TAB_SHELF));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 if no tab was ever selected, and restoring that shows no tab.
        outState.putInt(STATE_TAB, mCurrentTab);
    }

    @Override
    protected void onDestroy() {
        isShowing = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A tap on the shown tab scrolls it in place of reselecting it.
        if ((Integer) v.getTag() == mCurrentTab) {
            onTabReselected();
            return;
        }
        selectTab((Integer) v.getTag());
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public MainTabItemView getTabView(int index) {
        return mTabs[index];
    }

    /** Shows the tab's fragment (made the first time) and marks its tab selected. */
    public void selectTab(int index) {
        // Reselecting the same tab does nothing, so its fragment is never added twice.
        if (index < 0 || index >= mTabs.length || index == mCurrentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (mCurrentTab >= 0) {
            mTabs[mCurrentTab].setSelected(false);
            // Fragments are found by their class-name tag, so after recreation the restored
            // fragments are reused rather than added again.
            Fragment old = fm.findFragmentByTag(TAB_FRAGMENTS[mCurrentTab]);
            if (old != null) {
                // Hidden, not removed, so the fragment keeps its views and state.
                ft.hide(old);
            }
        }
        Fragment fragment = fm.findFragmentByTag(TAB_FRAGMENTS[index]);
        if (fragment != null) {
            ft.show(fragment);
        } else {
            fragment = createTabFragment(index);
            // A tab without a fragment is still selected, over empty content.
            if (fragment != null) {
                ft.add(R.id.main_tab_content, fragment, TAB_FRAGMENTS[index]);
            }
        }
        // This can run after the state is saved (e.g. from onNewIntent), where commit would throw.
        // The switch may then be lost if the screen is recreated.
        ft.commitAllowingStateLoss();
        mTabs[index].setSelected(true);
        mCurrentTab = index;
    }

    /** The tab's fragment, or null while its class is not part of the build. */
    private Fragment createTabFragment(int index) {
        try {
            Class<?> cls = Class.forName(TAB_FRAGMENTS[index]);
            // newInstance needs a public no-argument constructor. Any failure other than a missing
            // class is thrown instead of leaving the tab empty.
            return (Fragment) cls.newInstance();
        } catch (ClassNotFoundException e) {
            LOG.I("ActivityBookShelf", "tab " + index + " has no fragment yet: " + TAB_FRAGMENTS[index]);
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("tab " + index + " fragment " + TAB_FRAGMENTS[index], e);
        }
    }

    /** The tabs redraw themselves; the bar and the window behind the tabs take the theme's colours. */
    @Override
    public void onThemeChanged(boolean refreshAll) {
        super.onThemeChanged(refreshAll);
        findViewById(R.id.main_tab_bar).setBackgroundColor(ThemeManager.getInstance().getColor(R.color.main_tab_bar_bg));
        getWindow().setBackgroundDrawable(ThemeUtil.getContentBackground());
    }

    // ---- the bookshelf ----

    /** The screen's messages that no cover fragment takes go to the tabs' fragments, the shown tab first, until one takes it. */
    @Override
    protected void onHandleMessage(android.os.Message msg) {
        com.torbedor.iReader.ui.fragment.base.BaseFragment tab = shownTab();
        // The shown tab is asked first.
        if (tab != null && tab.handleMessage(msg)) {
            return;
        }
        // Tabs never opened have no fragment and are skipped.
        for (String tag : TAB_FRAGMENTS) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof com.torbedor.iReader.ui.fragment.base.BaseFragment
                    && ((com.torbedor.iReader.ui.fragment.base.BaseFragment) fragment).handleMessage(msg)) {
                return;
            }
        }
    }

    /** Back goes to the cover fragments, then to the shown tab's fragment, before the screen finishes. */
    @Override
    public void onBackPressed() {
        com.torbedor.iReader.ui.fragment.base.BaseFragment tab = shownTab();
        // Cover fragments get back first, then the shown tab.
        if (getCoverFragmentManager().onBackPress() || tab != null && tab.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /** The shown tab's fragment, or null while none is shown or it is not a BaseFragment. */
    private com.torbedor.iReader.ui.fragment.base.BaseFragment shownTab() {
        // mCurrentTab is -1 before any tab is selected.
        Fragment tab = mCurrentTab < 0 ? null : getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENTS[mCurrentTab]);
        return tab instanceof com.torbedor.iReader.ui.fragment.base.BaseFragment ? (com.torbedor.iReader.ui.fragment.base.BaseFragment) tab : null;
    }

    /** A tap on the shown tab: its fragment scrolls to its top (the shelf also checks for updates). */
    private void onTabReselected() {
        com.torbedor.iReader.ui.fragment.base.BaseFragment tab = shownTab();
        if (tab != null) {
            tab.onSmoothScrollToTop();
        }
    }

    /**
     * The first start (no version recorded) opens the book selection, which records the version; a
     * start after an update (another version recorded) shows the update guide once.
     */
    private void showFirstRunGuide() {
        String recorded = SPHelper.getInstance().getString("iReader_version", "");
        // An empty recorded version means the first start.
        if (TextUtils.isEmpty(recorded)) {
            startActivityForResult(new Intent(this, SelectBookActivity.class), SelectBookActivity.REQUEST_CODE);
        } else if (!recorded.equals(Device.APP_UPDATE_VERSION)) {
            // The version is recorded before the guide opens, so the guide shows once even if it
            // is left early.
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            startActivity(new Intent(this, UpdateUserGuideActivity.class));
        }
    }
}
