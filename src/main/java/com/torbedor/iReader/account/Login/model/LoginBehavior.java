package com.torbedor.iReader.account.Login.model;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.Util;

/** The login pages' tracking: which page shows (0 the code page, 1 the password page) and the links clicked. */
public class LoginBehavior {

    /** Channels whose login page hides the agreement row and pins the platform icons to the bottom; none in this build. */
    private static final String[] SPECIAL_CHANNELS = {};

    public static void reportLoginShow(int tab) {
        Util.showEvent(event(tab, "show", null));
    }

    public static void reportAgreementClick(int tab) {
        Util.clickEvent(event(tab, "button", "用户协议"));
    }

    public static void reportPrivacyClick(int tab) {
        Util.clickEvent(event(tab, "button", "隐私政策"));
    }

    /** type 1: the new password page, 2: the change by the old password. */
    public static void reportChangePasswordShow(int type) {
        EventMapData data = new EventMapData();
        data.page_type = "account_change_pwd";
        // Any type but 1 is reported as the change by the old password.
        data.page_name = type == 1 ? "设置密码" : "通过验证原密码修改";
        data.cli_res_type = "show";
        Util.showEvent(data);
    }

    /**
     * While the channel list is empty this always returns false.
     */
    public static boolean isSpecialChannel() {
        for (String channel : SPECIAL_CHANNELS) {
            if (channel.equals(Device.CHANNEL_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tab 0 is the code page; any other value, not only 1, is reported as the password page.
     */
    private static EventMapData event(int tab, String resType, String resName) {
        EventMapData data = new EventMapData();
        data.page_type = tab == 0 ? "account_code_login" : "account_pwd_login";
        data.page_name = tab == 0 ? "验证码登录" : "账号密码登录";
        data.cli_res_type = resType;
        data.cli_res_name = resName;
        return data;
    }
}
