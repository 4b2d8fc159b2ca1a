/*
 * Lazily created singleton that owns a PrivilegeRepository and is the entry point for privilege
 * checks and purchase pages. Its constructor registers an account listener: switching to a
 * different user clears stored privilege state, and a logged-in account triggers an asynchronous
 * server refresh plus an experience sync. Callers ask isAvailable, open purchase pages through
 * openOrderPage, or force reader settings back to defaults when the privilege is absent.
 */
package privilege;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceUploader;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;

public class PrivilegeManager {
    private static PrivilegeManager instance;
    /**
     * Created together with the manager, and its constructor immediately loads the stored state.
     * Availability checks therefore have data before any network refresh completes.
     */
    @NonNull
    private PrivilegeRepository repository = new PrivilegeRepository();

    /**
     * 账号变化时：换了用户则清除旧状态，已登录则从服务器同步
     */
    private PrivilegeManager() {
        Account.getInstance().addAccountListener(new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldUserName, String newUserName) {
                // TextUtils.equals treats two nulls as equal. State is reset only when the user
                // name actually changes, so logging in again as the same user keeps the cached
                // state.
                if (!TextUtils.equals(oldUserName, newUserName)) {
                    reset();
                }
                // The refresh is asynchronous. Right after a user switch, isAvailable reports the
                // reset state until the server response is merged.
                if (PluginRely.isLoginSuccess()) {
                    refresh();
                    ExperienceUploader.getInstance().startSync(newUserName);
                }
                return true;
            }
        });
    }
    
    /**
     * Double-checked creation. The first call also registers the account listener, so that
     * listener is added once per instance.
     */
    public static PrivilegeManager getInstance() {
        if (instance == null) {
            synchronized (PrivilegeManager.class) {
                if (instance == null) {
                    instance = new PrivilegeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 判定用户当前是否有开通免广告
     */
    private boolean isPrivilegeValid() {
        return repository.isPrivileged();
    }
    
    /**
     * 按需检查登录状态，并检查VIP状态
     */
    public boolean isAvailable(boolean needCheckLoginStatus) {
        // && binds tighter than ?:. With the check requested and no login the result is false.
        // With needCheckLoginStatus false, a logged-out user still gets the repository's stored
        // answer.
        return needCheckLoginStatus && !PluginRely.isLoginSuccess() ? false : isPrivilegeValid();
    }
    
    public void updateData(PrivilegeData data) {
        repository.updateData(data);
    }
    
    public void updateAll(int status, long timeStamp, String fullUrl, String halfUrl, String date) {
        PrivilegeData data = new PrivilegeData(status, halfUrl, fullUrl, timeStamp, date);
        repository.updateData(data);
    }
    
    public void reset() {
        repository.reset();
    }
    
    /**
     * 从服务器同步信息
     */
    public void refresh() {
        repository.fetchRemote();
    }
    
    /**
     * 打开api返回的购买页面
     *
     * @param orderType {@link PrivilegeConstants#TYPE_FULL_SCREEN}
     *                  {@link PrivilegeConstants#TYPE_HALF_SCREEN}
     * @see PrivilegeManager#getOrderUrl(int)
     */
    public void openOrderPage(int orderType, boolean needCheckLoginStatus) {
        // When login is required and missing, only the login flow starts. The purchase page is not
        // opened, and the caller has to invoke this again afterwards.
        if (needCheckLoginStatus && !PluginRely.isLoginSuccess()) {
            PluginRely.login(PluginRely.getCurrActivity());
        } else {
            String url = getOrderUrl(orderType);
            // For the two known types the repository substitutes a default URL for an empty stored
            // one. A page is therefore normally opened for them, while any other type gets null
            // from getOrderUrl.
            if (!StringUtil.isEmpty(url)) {
                switch (orderType) {
                    case PrivilegeConstants.TYPE_HALF_SCREEN:
                        ActivityFee.open(APP.getCurrActivity(), url);
                        break;
                    default:
                        // Full-screen pages (and any other type that got a URL) go through the
                        // generic page launcher with common URL parameters appended.
                        PluginRely.startActivityOrFragment(APP.getCurrActivity(), URL.appendURLParam(url), null);
                        break;
                }
            }
        }
    }
    
    /**
     * Returns null for any type other than TYPE_FULL_SCREEN or TYPE_HALF_SCREEN.
     */
    public String getOrderUrl(int type) {
        String url = null;
        switch (type) {
            case PrivilegeConstants.TYPE_FULL_SCREEN:
                url = repository.getFullScreenOrderUrl();
                break;
            case PrivilegeConstants.TYPE_HALF_SCREEN:
                url = repository.getHalfScreenOrderUrl();
                break;
            default:
                break;
        }
        return url;
    }
    
    /**
     * When the privilege is unavailable (login required), the screen direction is forced to 0. A
     * scroll page-turn effect is swapped for the page effect, and any other effect is left as is.
     */
    public void restoreReadConfig() {
        if (!isAvailable(true)) {
            if (ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0) {
                ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(0);
            }
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
            }
        }
    }
    
    /**
     * Not gated on the privilege: it turns off two-page and vertical layout whenever they are on.
     * Each setter is called only if its mode is currently enabled.
     */
    public static void disableLayoutModes() {
        if (ConfigMgr.getInstance().getReadConfig().mEnableTwoPage) {
            ConfigMgr.getInstance().getReadConfig().enableTwoPage(false);
        }
        if (ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
            ConfigMgr.getInstance().getReadConfig().changeHVLayout(false);
        }
    }

    /** Before the reader opens: the privilege's state asked for again, so the reader's gates see it. */
    public static void prepare() {
        getInstance().refresh();
    }
}
