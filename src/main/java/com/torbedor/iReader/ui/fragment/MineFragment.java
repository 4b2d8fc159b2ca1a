/*
 * Builds and drives a profile-style tab screen: it inflates its layout once, keeps the root view,
 * and wires every row and the header back to itself as listener. User taps go through `onClick`,
 * `onItemSwitched` and the header callbacks to `MinePresenter`. The public setters push account,
 * login, night-mode and message-dot state into the views. The `visible` flag is set in `onResume`
 * and cleared in `onPause`. It gates taps, wave animation restarts and the one-time guide. Theme
 * changes rebuild the header background and repaint the rows.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MinePresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

import account.AccountInfo;

public class MineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener, OnThemeChangedListener,
        MineHeadView.OnMeHeadViewListener, ItemLineView.OnItemListener
{
    private MineHeadView headView;

    private ItemLineView msgItem;
    private AccountLineView accountLine;
    private ItemLineView vouchersItem;
    private ItemLineView vipItem;
    private ItemLineView myBooksItem;
    private ItemLineView settingItem;
    private ItemLineView likeItem;
    private ItemLineView helpItem;
    private ItemLineView satisfactionItem;

    private ItemLineView nightModeItem;

    private View rootView;

    private GuideHelper guideHelper;

    /**
     * True only between `onResume` and `onPause`; while false, row and header taps are ignored, a
     * theme change does not restart the wave, and a pending guide is not shown.
     */
    private boolean visible;
    private ScrollView scrollView;

    {
        // Runs at construction, before any lifecycle callback, so `mPresenter` is already set when
        // the first click or theme event can arrive.
        MinePresenter presenter = new MinePresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // `rootView` is kept across calls, so view lookup, listener wiring and the status-bar
        // padding happen only on the first call; later calls return the same hierarchy.
        boolean inflated = rootView == null;
        if (inflated)
        {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);
            msgItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_msg);
            accountLine = (AccountLineView) rootView.findViewById(R.id.me_list_item_account);

            vouchersItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vouchers);
            vipItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vip);

            myBooksItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_mybooks);
            settingItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_setting);
            likeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_like);
            nightModeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item__nightmode);

            helpItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_help);

            headView = (MineHeadView) rootView.findViewById(R.id.me_head_view);
            satisfactionItem = (ItemLineView) rootView.findViewById(R.id.mine_satisfaction);

            // The account line gets a plain click listener while the other rows get the item
            // listener; all of their taps end up in `onClick`, which tells them apart by identity.
            msgItem.setOnItemListener(this);
            accountLine.setOnClickListener(this);
            vouchersItem.setOnItemListener(this);
            vipItem.setOnItemListener(this);
            myBooksItem.setOnItemListener(this);
            settingItem.setOnItemListener(this);
            likeItem.setOnItemListener(this);
            nightModeItem.setOnItemListener(this);
            helpItem.setOnItemListener(this);
            satisfactionItem.setOnItemListener(this);
            headView.setOnMeHeadViewListener(this);

            ((ViewGroup)rootView.findViewById(R.id.scroll_content)).setClipToPadding(true);
        }

        // On activities whose content draws under a transparent status bar, the status bar height
        // is added once, when the view is inflated, to the scroll view's top padding so content
        // starts below it.
        if (inflated && ((ActivityBase) getActivity()).isTransparentStatusBarAble())
        {
            // Padding is added on top of the current top padding, so it must run only once per
            // inflated view or the gap would grow each time.
            scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(),
                    scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        }

        // Runs on every `onCreateView`, not only the first, so the header and content backgrounds
        // follow the current theme whenever the view is handed out again.
        refreshBackground();

        return rootView;
    }

    private void refreshBackground()
    {
        // The content area takes the theme's content background. The header gets a new
        // `WaveDrawable` in the theme wave color when the `waveAnimate` theme flag is true,
        // otherwise the theme's static header drawable.
        rootView.findViewById(R.id.scroll_content).setBackgroundDrawable(ThemeUtil.getContentBackground());

        Drawable drawable;
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate))
        {
            drawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        }
        else
        {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        // On API level 19 and below the header is put on a software layer before the new drawable
        // is set; nothing here switches it back.
        if (Build.VERSION.SDK_INT <= 19)
        {
            ViewCompat.setLayerType(headView,
                    ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        headView.setBackgroundDrawable(drawable);
    }


    @Override
    public void onThemeChanged(boolean reload)
    {
        // The header background is replaced with a fresh drawable, so a new wave is not animating
        // yet; it is started here only when visible, otherwise `onResume` starts it.
        super.onThemeChanged(reload);

        headView.refreshTheme();
        refreshBackground();
        refreshItemsTheme();

        if (visible)
        {
            updateWaveAnimation();
        }
    }

    private void refreshItemsTheme()
    {
        nightModeItem.onThemeChanged(true);

        vouchersItem.onThemeChanged(true);
        msgItem.onThemeChanged(true);
        vipItem.onThemeChanged(true);
        myBooksItem.onThemeChanged(true);
        settingItem.onThemeChanged(true);
        likeItem.onThemeChanged(true);
        helpItem.onThemeChanged(true);
        accountLine.onThemeChanged(true);
    }

    public void setRedPoint2(boolean showPoint)
    {
        msgItem.setRedPoint(showPoint);
    }

    public void setHeadTime(int time)
    {
        headView.setTime(time);
    }

    /**
     * Expects `user`, `balance` and `vip` to be non-null. For example, coin 120 and voucher 3
     * yield "120阅饼/3代金券". While logged in the vouchers row's right text is cleared; `showNotLogin`
     * and `showLogout` put the hint string back.
     */
    public void setAccountInfo(AccountInfo data)
    {
        headView.bindAccount(data.user);

        setRechargeAttr(data.balance.coin + "阅饼/" + data.balance.voucher + "代金券");
        vipItem.setRightText(data.vip.desc);
        vouchersItem.setRightText("");
    }

    public void showNotLogin()
    {
        headView.showNotLogin();
        setRechargeAttr("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
    }

    public void showLogin()
    {
        headView.showLogin();
    }

    /**
     * Same view reset as `showNotLogin`, plus the header's logout state and clearing the message
     * red dot.
     */
    public void showLogout()
    {
        headView.showLogout();
        setRechargeAttr("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
        msgItem.setRedPoint(false);
    }

    public void setNightMode(boolean isNightMode, boolean needAnima)
    {
        nightModeItem.setChecked(isNightMode, needAnima);
    }

    public void scrollToTop()
    {
        scrollView.scrollTo(0, 0);
    }

    private void updateWaveAnimation()
    {
        // Only a `WaveDrawable` background is started; a static theme drawable is left alone. A
        // null background already fails `instanceof`.
        if (headView.getBackground() != null && headView.getBackground() instanceof WaveDrawable)
        {
            ((WaveDrawable) headView.getBackground()).startWave();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cleared before the guide is dismissed, so a guide runnable still queued from `onResume`
        // takes its not-visible branch.
        visible = false;
        if (guideHelper != null)
        {
            guideHelper.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // The main screen hides a tab's fragment without pausing it: the guide goes with its tab.
        if (hidden && guideHelper != null)
        {
            guideHelper.dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // `visible` is set after the wave starts but before `showGuide` posts its runnable, so
        // that runnable sees true unless a pause intervenes.
        updateWaveAnimation();
        visible = true;

        showGuide();
    }

    @Override
    public void onDestroy()
    {
        // `headView` is null if the view was never created, hence the check; it is released before
        // the superclass tears down.
        if (headView != null)
        {
            headView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onHeadAvatarClick()
    {
        // Avatar and book taps are dropped when not visible; the refresh tap below is always
        // forwarded.
        if (visible)
        {
            mPresenter.onAvatarClick();
        }
    }

    @Override
    public void onHeadBookClick()
    {
        if (visible)
        {
            mPresenter.onBookClick();
        }
    }

    @Override
    public void onHeadRefreshClick()
    {
        mPresenter.onRefreshClick();
    }


    private void showGuide()
    {
        // `GuideManager` decides from the key "guide11" and the value 1002; the same key is used
        // when storing the flag and showing the guide.
        if (GuideManager.shouldShowGuide("guide11", 1002))
        {
            // Anchor the guide at the vertical center of the account line, minus the status bar height
            accountLine.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Measured after layout via `post`, so height and window position are valid.
                    // For example, top 400, status bar 60 and height 120 give 400 - 60 + 60 = 400.
                    int[] location = new int[2];
                    accountLine.getLocationInWindow(location);

                    location[1] -= Util.getStatusBarHeight();
                    location[1] += accountLine.getMeasuredHeight() / 2;

                    if (!MineFragment.this.visible)
                    {
                        // If the fragment paused before this ran, the guide is not shown and true
                        // is stored under the guide key instead.
                        SPHelperTemp.getInstance().setBoolean("guide11", true);
                    }
                    else
                    {
                        // Created lazily and reused; `onPause` and `onHiddenChanged` dismiss it.
                        if (guideHelper == null)
                        {
                            guideHelper = new GuideHelper();
                        }

                        guideHelper.show(getActivity(), getView(), location, "guide11");
                    }
                }
            });
        }
    }

    /**
     * Only the night-mode switch is forwarded; other rows' switch events are ignored here.
     */
    @Override
    public void onItemSwitched(View sender, boolean isChecked)
    {
        if (sender == nightModeItem)
        {
            mPresenter.switchNightMode(isChecked);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Taps are ignored when not visible or when `Util.inQuickClick(200L)` reports a quick
        // repeat; rows are matched by identity, and an unmatched view does nothing.
        if (visible && !Util.inQuickClick(200L))
        {
            if (v == msgItem)
            {
                mPresenter.openMessages();
                // The red dot is cleared locally right after opening messages, without waiting for
                // the presenter.
                msgItem.setRedPoint(false);
            }
            else if (v == accountLine)
            {
                mPresenter.openAccount();
            }
            else if (v == vouchersItem)
            {
                mPresenter.openVouchers();
            }
            else if (v == vipItem)
            {
                mPresenter.openVip();
            }
            else if (v == myBooksItem)
            {
                mPresenter.openMyBooks();
            }
            else if (v == settingItem)
            {
                mPresenter.openSetting();
            }
            else if (v == likeItem)
            {
                mPresenter.openLike();
            }
            else if (v == nightModeItem)
            {
                mPresenter.onNightModeClick();
            }
            else if (v == helpItem)
            {
                mPresenter.openHelp();
            }
            else if (v == satisfactionItem)
            {
                mPresenter.openSatisfaction();
            }
        }
    }

    public void refreshHead()
    {
        // Defers `headView.refresh()` to the fragment's handler instead of running it inline in
        // the caller.
        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                headView.refresh();
            }
        });
    }

    private void setRechargeAttr(String balance)
    {
        // Each call replaces both the balance text and the recharge-button listener. The listener
        // logs a click event with page_type "mine" and cli_res_type "recharge" before asking the
        // presenter to open recharge.
        accountLine.setAttr(balance, "充值", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayMap<String, String> args = new ArrayMap<>();
                args.put("page_type", "mine");
                args.put("cli_res_type", "recharge");
                PluginRely.clickEvent(args, true, null);
                mPresenter.openRecharge();
            }
        });
    }
}
