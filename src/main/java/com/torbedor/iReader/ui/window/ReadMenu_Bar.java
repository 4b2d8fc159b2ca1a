/*
 * Builds the reader's menu window from state that the setters store beforehand: build inflates the
 * top and bottom layouts, wires every button to its listener and ends with refreshChapUI.
 * refreshChapUI reads the chapter name and either the page in the chapter or the position percent
 * from the LayoutCore given to initWindowReadProgress, and writes them to the seek bar. Most
 * setters only affect a build that comes after them; setResetButtonStatus,
 * setIdeaEntranceVisibility and refreshWhenNightChanged also change views already built. Showing
 * and closing report the top bar's bottom edge to the open-close listener.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.listener.OnSeekChangeListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/**
 * The reader's menu: a top bar (back, add to the shelf, listen, search, more; each reports its tag
 * through ListenerMenuBar) and a bottom bar with the reading progress (previous and next chapter,
 * back to where the reader was) and the menu's items (catalogue, progress, brightness, night,
 * settings; each through IWindowMenu).
 */
public class ReadMenu_Bar extends WindowMenu_Bar {
    /**
     * In percent mode the core's position percent is scaled by this into the seek bar's range.
     */
    private static final int PERCENT_MAX = 10000;

    /**
     * menuOpen gets the top bar's bottom edge, or 0 before build; menuClose always gets 0.
     */
    public interface MenuOpenCloseListener {
        void menuOpen(int top);

        void menuClose(int top);
    }

    /** The file that records, per book, the day the menu's gift button last shook ("bookId=millis", comma separated). */
    public static final String EXTRA_GUIDE_SEND_GIFT = APP.getAppContext().getFilesDir() + "/guide_send_gift";

    /**
     * The seek bar holds these values shifted down by mMinValue, so its own range starts at 0.
     */
    public int mMaxValue = PERCENT_MAX;
    public int mMinValue;
    public int mCurProgress;

    private final int mBookId;
    private final boolean mCanWriteIdea;
    private final boolean mGiftSwitchOn;
    private boolean mAddBkVisible;
    private boolean mNight;
    private boolean mMagazine;
    private boolean mPackOrderVisible;
    private boolean mResetVisible;
    private int mBarPadding;
    private ArrayList<MenuItem> mMenus = new ArrayList<>();
    private ListenerBright mListenerBright;
    private ListenerMenuBar mListenerMenuBar;
    private IWindowMenu mWindowMenu;
    private MenuOpenCloseListener mOpenCloseListener;
    private View.OnClickListener mIdeaListener;
    private View.OnClickListener mPreNextListener;
    private PlayTrendsView.OnPlayListener mAudioListener;
    private OnSeekChangeListener mSeekListener;
    private ListenerSeekBtnClick mSeekBtnListener;
    private LayoutCore mCore;
    private boolean mByPage;
    private View mTopView;
    private SeekBar mSeekBar;
    private TextView mChapView;
    private View mResetView;

    public ReadMenu_Bar(Activity activity, int bookId, boolean canWriteIdea, boolean giftSwitchOn) {
        super(activity);
        mBookId = bookId;
        mCanWriteIdea = canWriteIdea;
        mGiftSwitchOn = giftSwitchOn;
    }

    /**
     * Used by build; after that, refreshChapUI replaces the current and maximum values with the
     * core's.
     */
    public void setProgress(int max, int min, int cur) {
        mMaxValue = max;
        mMinValue = min;
        mCurProgress = cur;
    }

    public void setAddBkVisible(boolean visible) {
        mAddBkVisible = visible;
    }

    public void setNightCheck(boolean night) {
        mNight = night;
    }

    public void setListenerBright(ListenerBright listener) {
        mListenerBright = listener;
    }

    public void setMenuOpenCloseListener(MenuOpenCloseListener listener) {
        mOpenCloseListener = listener;
    }

    /** Room for the status bar above the top bar. */
    public void setBarPadding(int padding) {
        mBarPadding = padding;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        mMenus = menus;
    }

    public void setIdeaOnClickListener(View.OnClickListener listener) {
        mIdeaListener = listener;
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        mListenerMenuBar = listener;
    }

    public void setIWindowMenu(IWindowMenu windowMenu) {
        mWindowMenu = windowMenu;
    }

    public void setAudioShowClickListener(PlayTrendsView.OnPlayListener listener) {
        mAudioListener = listener;
    }

    public void isMagazine(boolean magazine) {
        mMagazine = magazine;
    }

    /** Shows the chapter package order in the menu. */
    public void VISIBLEPackOrder() {
        mPackOrderVisible = true;
    }

    /**
     * True only when the switch is on and the book id is positive.
     */
    public boolean isGiftShown() {
        return mGiftSwitchOn && mBookId > 0;
    }

    public View getTopView() {
        return mTopView;
    }

    /**
     * byPage picks whether the seek bar counts pages in the current chapter or the position
     * percent.
     */
    public void initWindowReadProgress(LayoutCore core, boolean byPage, int unused, int step) {
        mCore = core;
        mByPage = byPage;
    }

    public void setListenerChangeSeek(OnSeekChangeListener listener) {
        mSeekListener = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mSeekBtnListener = listener;
    }

    /** Previous and next chapter and "Reset" (their tags). */
    public void setPreNextClickListener(View.OnClickListener listener) {
        mPreNextListener = listener;
    }

    /** Shows the "write an idea" entry (VISIBLE) or keeps its place empty (INVISIBLE). */
    public void setIdeaEntranceVisibility(int visibility) {
        // Found by tag, so nothing happens before build or when build added no idea entry.
        View idea = findViewWithTag("menu_item_idea");
        if (idea != null) {
            idea.setVisibility(visibility);
        }
    }

    /** The "back to where I was" button shows once the reader has moved away from the start. */
    public void setResetButtonStatus(boolean visible) {
        // Kept for build, and applied at once if the button already exists.
        mResetVisible = visible;
        if (mResetView != null) {
            mResetView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void onChangeDivideStatus(int percent) {
        // Only a nearly finished value, 99 or more, triggers a refresh.
        if (percent >= 99) {
            refreshChapUI();
        }
    }

    /** Shows the current chapter and position after the page moved. */
    public void refreshChapUI() {
        // Returns before build, when there is no seek bar, or before initWindowReadProgress, when
        // there is no core.
        if (mSeekBar == null || mCore == null) {
            return;
        }
        mCurProgress = mByPage ? mCore.getCurPageIndexInChapter() : (int) (mCore.getPositionPercent() * PERCENT_MAX);
        // Page mode: a 10-page chapter gives a maximum of 9, the last page index; an empty chapter
        // gives 0 instead of -1.
        mMaxValue = mByPage ? Math.max(0, mCore.getPageCountInChapter() - 1) : PERCENT_MAX;
        // With mMinValue 2 and a maximum of 9, the bar runs from 0 to 7.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurProgress - mMinValue);
        mChapView.setText(mCore.getChapterNameCur());
    }

    /** The night item follows the reader's theme. */
    public void refreshWhenNightChanged() {
        // Read from the reading config rather than the value given to setNightCheck.
        mNight = ConfigMgr.getInstance().getReadConfig().isNightMode();
        // Matches the "menu_item_" + id tag that build gives each item.
        View night = findViewWithTag(nightTag());
        if (night instanceof TextView) {
            ((TextView) night).setText(mNight ? R.string.reader_menu_day : R.string.reader_menu_night);
        }
    }

    private static String nightTag() {
        return "menu_item_" + com.torbedor.iReader.app.ui.IMenu.READ_MENU_NIGHT;
    }

    @Override
    protected boolean isEyeProtectOn() {
        return ConfigMgr.getInstance().getReadConfig().mProtectEyes;
    }

    @Override
    protected void build(int id) {
        super.build(id);
        mTopView = mInflater.inflate(R.layout.read_menu_head, null);
        // The status-bar room must be set before build, as it is read only here.
        mTopView.setPadding(0, mBarPadding, 0, 0);
        mTopView.findViewById(R.id.read_menu_add_shelf).setVisibility(mAddBkVisible ? VISIBLE : GONE);
        View.OnClickListener bar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListenerMenuBar != null) {
                    // Each button's tag must be a numeric string, or parseInt throws; it reports
                    // the window id, the button's left edge and the top bar's bottom edge.
                    mListenerMenuBar.onMenuBar(mId, Integer.parseInt((String) v.getTag()), v.getLeft(), mTopView.getBottom());
                }
            }
        };
        int[] buttons = {R.id.read_menu_back, R.id.read_menu_add_shelf, R.id.read_menu_tts, R.id.read_menu_search, R.id.read_menu_more};
        for (int b : buttons) {
            mTopView.findViewById(b).setOnClickListener(bar);
        }
        addTitleBar(mTopView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View bottom = mInflater.inflate(R.layout.read_menu_bottom, null);
        mChapView = (TextView) bottom.findViewById(R.id.read_menu_chap);
        mSeekBar = (SeekBar) bottom.findViewById(R.id.read_menu_seek);
        // Starts from the setProgress values until refreshChapUI replaces them at the end of
        // build.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurProgress - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekListener != null) {
                    // Adds mMinValue back so the listener gets the absolute value.
                    mSeekListener.onSeekChanged(seekBar, seekBar.getProgress() + mMinValue);
                }
                // Runs after the listener so the bar and label show where the core ended up.
                refreshChapUI();
            }
        });
        View.OnClickListener preNext = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreNextListener != null) {
                    mPreNextListener.onClick(v);
                }
                // Runs after the host's handler, so the label shows the chapter the core moved to.
                refreshChapUI();
            }
        };
        bottom.findViewById(R.id.read_menu_pre).setOnClickListener(preNext);
        bottom.findViewById(R.id.read_menu_next).setOnClickListener(preNext);
        mResetView = bottom.findViewById(R.id.read_menu_reset);
        mResetView.setOnClickListener(preNext);
        mResetView.setVisibility(mResetVisible ? VISIBLE : GONE);

        LinearLayout items = (LinearLayout) bottom.findViewById(R.id.read_menu_items);
        for (final MenuItem item : mMenus) {
            // Only visible items get a view; hidden ones leave no empty slot.
            if (item.mVISIBLE != VISIBLE) {
                continue;
            }
            final TextView v = new TextView(getContext());
            // The tag lets refreshWhenNightChanged find this view later.
            v.setTag("menu_item_" + item.mId);
            v.setGravity(Gravity.CENTER);
            v.setTextColor(getResources().getColor(R.color.reader_menu_text));
            // In night mode the night item offers the day label instead.
            v.setText(item.mId == com.torbedor.iReader.app.ui.IMenu.READ_MENU_NIGHT && mNight ? getResources().getString(R.string.reader_menu_day) : item.mName);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mWindowMenu != null) {
                        mWindowMenu.onClickItem(item, view);
                    }
                }
            });
            items.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Needs both the permission and a listener set before build.
        if (mCanWriteIdea && mIdeaListener != null) {
            TextView idea = new TextView(getContext());
            idea.setTag("menu_item_idea");
            idea.setGravity(Gravity.CENTER);
            idea.setTextColor(getResources().getColor(R.color.reader_menu_text));
            idea.setText(R.string.reader_menu_idea);
            idea.setOnClickListener(mIdeaListener);
            items.addView(idea, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        addButtom(bottom, 0);
        // Shows the core's chapter and position at once; does nothing if no core was given yet.
        refreshChapUI();
    }

    @Override
    void onShown() {
        super.onShown();
        if (mOpenCloseListener != null) {
            // The top bar's bottom edge tells the listener where the menu's content begins.
            mOpenCloseListener.menuOpen(mTopView == null ? 0 : mTopView.getBottom());
        }
        if (mAudioListener != null) {
            mAudioListener.onExpose();
        }
    }

    @Override
    void onClosed() {
        super.onClosed();
        if (mOpenCloseListener != null) {
            // Always 0, as the menu no longer covers the page.
            mOpenCloseListener.menuClose(0);
        }
    }
}
