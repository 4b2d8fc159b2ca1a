/*
 * Drives the Mine tab: each resume checks the login state, starts the mine-info request and the
 * reading-time request, and the row handlers open pages through PluginRely, first sending the user
 * to the login page when a row needs an account. The presenter registers for account changes and
 * night-mode changes in onCreate and removes both registrations in onDestroy. mChannel allows only
 * one mine-info request at a time, and a reply is applied only if it belongs to that channel and
 * the same user. An applied reply sets mAccountInfo, the header and the privilege state. The
 * reading-time request is not tracked, and its result reaches the view through the main-thread
 * handler.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import account.AccountInfo;
import privilege.PrivilegeManager;

/**
 * The Mine tab: the signed-in user's header, balance and ad-free line from the server's mine info,
 * the rows' pages (through the page router; a page that only a plug-in holds gets the plug-in
 * loading page) and the night mode (GlobalObserver).
 */
public class MinePresenter extends FragmentPresenter<MineFragment>
        implements IAccountChangeCallback, GlobalObserver.NightChangeObserver {

    /**
     * Plug-in names. PluginLauncher.getPluginPrefix turns each one into a prefix, and a fragment
     * name is appended to form a page path, e.g. the store prefix plus "/RechargeFragment".
     */
    static final String PLUGIN_STORE = "pluginwebdiff_bookstore2";
    static final String PLUGIN_USER = "pluginwebdiff_djbookdetail";
    static final String PLUGIN_SETTING = "pluginwebdiff_setting";

    /**
     * Runs the account-change and reading-time updates on the main looper, where the view is
     * touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The mine-info request in flight, or null. It stops a second request from starting and is the
     * token that a reply must match before it is applied.
     */
    private HttpChannel mChannel;
    /**
     * The info last applied for the current user. It is null when signed out, after an account
     * change and before the first reply, and openVip does nothing while it is null.
     */
    private AccountInfo mAccountInfo;

    public MinePresenter(MineFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations are paired with removals in onDestroy.
        Account.getInstance().addAccountListener(this);
        GlobalObserver.getInstance().registerNightChangeObserver(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first paint passes false, while later changes arrive through onNightChanged with
        // true.
        mView.setNightMode(GlobalObserver.getInstance().isNight(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks the login again and reloads without a failure toast (false), so
        // changes made on other pages appear on return.
        showAccount(false);
        requestReadTime();
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountListener(this);
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        // After cancelRequest, mChannel is null, so a late event from the old channel fails the
        // identity check in the listener and is ignored.
        cancelRequest();
        super.onDestroy();
    }

    private void cancelRequest() {
        // Clearing mChannel also lets the next requestAccountInfo start a fresh request.
        if (mChannel != null) {
            mChannel.cancel();
            mChannel = null;
        }
    }

    /** Not signed in: the login prompt; signed in: the user, then the server's info. */
    private void showAccount(boolean tipOnFail) {
        if (!isViewAttached()) {
            return;
        }
        // When signed out, the info is dropped so openVip does nothing, and no request is sent.
        if (!PluginRely.isLoginSuccess()) {
            mAccountInfo = null;
            mView.showNotLogin();
            return;
        }
        // The bare signed-in header appears only before the first info arrives; once info is
        // shown, it stays on screen during a reload.
        if (mAccountInfo == null) {
            mView.showLogin();
        }
        requestAccountInfo(tipOnFail);
    }

    private void requestAccountInfo(final boolean tipOnFail) {
        // A request that is already running is reused. A second call is dropped even if its
        // tipOnFail is true, so that call shows no toast.
        if (mChannel != null) {
            return;
        }
        // The user name is captured now so that a reply arriving after an account switch can be
        // discarded below.
        final String user = Account.getInstance().getUserName();
        Map<String, String> params = new HashMap<>();
        params.put("usr", user);
        AccountRequestBase.appendCommonParams(params);
        String url = URL.appendURLParam(URL.URL_MINE_INFO + Util.getSortedParamStr(params));
        final HttpChannel channel = new HttpChannel();
        mChannel = channel;
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Ignores events from a superseded or cancelled channel, and any event other than
                // a string body, an error or an error status, so only a final event ends the
                // request.
                if (channel != mChannel || (eventType != HttpChannel.EVENT_STRING
                        && eventType != HttpChannel.EVENT_ERROR && eventType != HttpChannel.EVENT_ERR_STATUS)) {
                    return;
                }
                // Cleared before parsing, so the next showAccount can start a request whatever the
                // outcome.
                mChannel = null;
                // An error or error status is treated like an unparsable reply or a non-zero code:
                // info is null.
                AccountInfo info = eventType == HttpChannel.EVENT_STRING ? parse((String) data) : null;
                if (info == null) {
                    // Only onRefreshClick passes true, so only a user-started refresh reports a
                    // failure; resume loads stay quiet.
                    if (tipOnFail) {
                        APP.showToast(R.string.tip_internet_error);
                    }
                } else if (isViewAttached() && user.equals(Account.getInstance().getUserName())
                        && PluginRely.isLoginSuccess()) {
                    // Applied only while the view is attached and the same user is still signed
                    // in; the vip fields also go to PrivilegeManager.
                    mAccountInfo = info;
                    mView.setAccountInfo(info);
                    PrivilegeManager.getInstance().updateAll(info.vip.status, info.vip.expireTime,
                            info.vip.url, info.vip.halfUrl, info.vip.expireDate);
                }
            }
        });
        channel.getUrlString(url);
    }

    /** The info of a mine-info reply with code 0, else null. */
    static AccountInfo parse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A code other than 0, a missing code (-1) or malformed JSON gives null; any exception
            // thrown by AccountInfo.fromJson also ends in null.
            return json.optInt("code", -1) == 0 ? AccountInfo.fromJson(json.optJSONObject("body")) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
        // Returns true for every change without looking at the names.
        return true;
    }

    @Override
    public boolean onAfterAccountChange(String oldUserName, String newUserName) {
        // The reaction is posted to the main handler because it touches the view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                // The old user's info and any pending reply are dropped before reloading, so
                // nothing from the previous account is applied.
                mAccountInfo = null;
                cancelRequest();
                if (PluginRely.isLoginSuccess()) {
                    showAccount(false);
                } else {
                    // When nobody is signed in after the change, this calls showLogout rather than
                    // showNotLogin as on resume.
                    mView.showLogout();
                }
            }
        });
        return true;
    }

    @Override
    public void onNightChanged() {
        if (isViewAttached()) {
            mView.setNightMode(GlobalObserver.getInstance().isNight(), true);
        }
    }

    public void switchNightMode(boolean night) {
        // The view is not touched here; onNightChanged is what updates it.
        GlobalObserver.getInstance().setNight(night);
    }

    public void onNightModeClick() {
        switchNightMode(!GlobalObserver.getInstance().isNight());
    }

    public void onRefreshClick() {
        mView.refreshHead();
        // tipOnFail is true here, so a failed load shows the network-error toast.
        showAccount(true);
    }

    public void onAvatarClick() {
        if (needLogin()) {
            return;
        }
        Bundle b = new Bundle();
        // The personal page receives the current user's name and avatar as arguments.
        b.putString("userName", Account.getInstance().getUserName());
        b.putString("userIcon", Account.getInstance().getAvatar());
        open(PluginLauncher.getPluginPrefix(PLUGIN_USER) + "/PersonalFragment", b);
    }

    public void onBookClick() {
        openMyBooks();
    }

    public void openMyBooks() {
        if (!needLogin()) {
            open(PluginLauncher.getPageUrl("CloudFragment"), null);
        }
    }

    public void openMessages() {
        if (!needLogin()) {
            open(PluginLauncher.getPageUrl("MessageFragment"), null);
        }
    }

    public void openAccount() {
        if (!needLogin()) {
            open(PluginLauncher.getPluginPrefix(PLUGIN_STORE) + "/AccountFragment", null);
        }
    }

    public void openRecharge() {
        if (!needLogin()) {
            open(PluginLauncher.getPluginPrefix(PLUGIN_STORE) + "/RechargeFragment", null);
        }
    }

    public void openVouchers() {
        if (!needLogin()) {
            open(PluginLauncher.getPluginPrefix(PLUGIN_STORE) + "/VoucherFragment", null);
        }
    }

    /** The ad-free order page that the server's info names. */
    public void openVip() {
        // Does nothing until info has loaded with a non-empty vip url; the url gets the common
        // params before it opens.
        if (!needLogin() && mAccountInfo != null && !TextUtils.isEmpty(mAccountInfo.vip.url)) {
            open(URL.appendURLParam(mAccountInfo.vip.url), null);
        }
    }

    public void openLike() {
        if (!needLogin()) {
            open(PluginLauncher.getPluginPrefix(PLUGIN_USER) + "/LikeFragment", null);
        }
    }

    public void openSetting() {
        // The settings, help and satisfaction pages open without a login check.
        open(PluginLauncher.getPluginPrefix(PLUGIN_SETTING) + "/SettingFragment", null);
    }

    public void openHelp() {
        open(PluginLauncher.getPluginPrefix(PLUGIN_SETTING) + "/HelpFragment", null);
    }

    public void openSatisfaction() {
        open(PluginLauncher.getPluginPrefix(PLUGIN_SETTING) + "/SatisfactionFragment", null);
    }

    /** True when there is no signed-in user; the login page is opened instead. */
    private boolean needLogin() {
        if (PluginRely.isLoginSuccess()) {
            return false;
        }
        PluginRely.login(mView.getActivity());
        return true;
    }

    private boolean open(String url, Bundle args) {
        Activity activity = mView.getActivity();
        // Returns false without opening when the fragment has no activity; otherwise returns the
        // router's result.
        return activity != null && PluginRely.startActivityOrFragment(activity, url, args);
    }

    // ---- today's reading time ----

    /** The header shows today's reading time as the server counts it for the user. */
    private void requestReadTime() {
        // Unlike the mine info, this request is not stored or cancelled and runs without a login
        // check; each resume starts one.
        String url = URL.appendURLParam(URL.URL_READ_TIME + "&usr=" + Account.getInstance().getUserName());
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Only a string body is used; other events leave the header as it is.
                if (eventType != HttpChannel.EVENT_STRING) {
                    return;
                }
                // Parsed on the listener's thread, then posted to the main thread for the view.
                final long seconds = readSeconds((String) data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (seconds >= 0 && isViewAttached()) {
                            // Seconds become whole minutes, rounded down, e.g. 150 s shows 2; the
                            // -1 from readSeconds fails the check and changes nothing.
                            mView.setHeadTime((int) (seconds / 60));
                        }
                    }
                });
            }
        });
        channel.getUrlString(url);
    }

    /** The seconds of a reply {"code":0,"body":{"seconds":n}}, -1 for another reply. */
    static long readSeconds(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // Unlike parse, a missing body or seconds field throws here and the result is -1.
            return json.optInt("code", -1) == 0 ? json.getJSONObject("body").getLong("seconds") : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
