/*
 * Sends password reset and change requests to the account server and reports the outcome through
 * an AccountPwdCallback. Each request method builds a form map, adds the shared fields through
 * appendCommonParams, creates a fresh NetChannel bound to the single listener field, calls
 * onStart, and then posts to a URL built by appendURLParamNoSign. The listener turns a string
 * reply into a boolean with the inherited parseResponse and passes the inherited errorCode and
 * errorMsg to onResult. A network error yields onResult(false, -1, errorMsg). The two change
 * methods first check the new password with checkPasswordFormat and send nothing when it fails.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountPWDChanger extends AccountRequestBase {


    public enum ChangeType {
        RestByPcodeSid,
        ChangeByOldPwd,
        ChangeByPcode
    }

    /**
     * Holds the channel of the latest request; each request method overwrites it with a new one.
     */
    private NetChannel channel;
    private AccountPwdCallback callback;

    /**
     * Shared by every request this instance starts, so replies to overlapping requests all report
     * to the same callback.
     */
    private ChannelListener listener = new ChannelListener() {

        @Override
        public void onChannelEvent(int evtType, Object arg) {
            switch (evtType) {
                // response received
                case HttpChannel.EVENT_STRING: {
                    String raw = (String) arg;
                    // errorCode and errorMsg are inherited fields read after parseResponse
                    // returns, so they carry whatever that call left in them.
                    boolean ret = parseResponse(raw);
                    if (callback != null) {
                        callback.onResult(ret, errorCode, errorMsg);
                    }
                }
                break;

                // network error
                case HttpChannel.EVENT_ERROR: {
                    if (callback != null) {
                        // -1 is passed as the code for a network error, and errorMsg keeps
                        // whatever value the inherited field already held.
                        callback.onResult(false, -1, errorMsg);
                    }
                }
                break;
            }
        }
    };

    /**
     * Unlike the two change methods, this one does not run checkPasswordFormat, so pwd is sent as
     * given, and no session id or device fields are added.
     */
    public void resetPasswordByPcodeSid(String pcodeSid, String pwd) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(PwdParamKeys.pcodeSid, pcodeSid);
        postData.put(PwdParamKeys.password, pwd);
        appendCommonParams(postData);
        channel = new NetChannel(listener);
        if (callback != null) {
            callback.onStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PASSWORD_REST), postData);
    }

    /**
     * Identifies the user by pcodeSid together with the current session id. When pwd fails the
     * format rule, nothing is sent and no callback runs; the only feedback is the toast from
     * checkPasswordFormat.
     */
    public void changePasswordBySid(String pcodeSid, String pwd) {
        if (checkPasswordFormat(pwd)) {

            ArrayMap<String, String> postData = new ArrayMap<String, String>();
            postData.put(PwdParamKeys.pcodeSid, pcodeSid);
            postData.put(PwdParamKeys.password, pwd);
            postData.put(PwdParamKeys.sessionId, Account.getInstance().getSessionId());
            postData.put(PwdParamKeys.device, DeviceInfor.mModelNumber);
            postData.put(PwdParamKeys.versionId, Device.APP_UPDATE_VERSION);
            postData.put(PwdParamKeys.channelId, Device.CHANNEL_ID);
            appendCommonParams(postData);
            channel = new NetChannel(listener);
            if (callback != null) {
                callback.onStart();
            }
            channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_SID), postData);
        }

    }

    /**
     * Sends the stored user name with both passwords; only newPwd is format-checked, and oldPwd is
     * passed as given.
     */
    public void changePasswordByOldPwd(String oldPwd, String newPwd) {
        if (checkPasswordFormat(newPwd)) {

            ArrayMap<String, String> postData = new ArrayMap<String, String>();
            postData.put(PwdParamKeys.userName, Account.getInstance().getUserName());
            postData.put(PwdParamKeys.oldPwd, oldPwd);
            postData.put(PwdParamKeys.newPwd, newPwd);
            postData.put(PwdParamKeys.sessionId, Account.getInstance().getSessionId());
            postData.put(PwdParamKeys.device, DeviceInfor.mModelNumber);
            postData.put(PwdParamKeys.versionId, Device.APP_UPDATE_VERSION);
            postData.put(PwdParamKeys.channelId, Device.CHANNEL_ID);
            appendCommonParams(postData);
            channel = new NetChannel(listener);
            if (callback != null) {
                callback.onStart();
            }
            channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_PWD), postData);
        }
    }

    public void setCallback(AccountPwdCallback callback) {
        this.callback = callback;
    }

    /**
     * 校验密码格式（必须为至少包含一个英文和数字且由6到16位组成)
     *
     * @param pwd
     * @return true:匹配，false:不匹配
     */
    public static boolean checkPasswordFormat(String pwd) {
        boolean ret = true;
        // Two lookaheads require at least one digit and one ASCII letter anywhere, and the body
        // then allows only digits and letters, 6 to 16 in total. For example, "abc123" matches,
        // "abcdef" fails the digit lookahead, "abc_123" fails on the underscore, and a
        // 17-character string fails the length.
        String reg = "^(?=.*\\d)(?=.*[A-Za-z])[\\dA-Za-z]{6,16}$";
        // The pattern is compiled anew on each call; a null pwd throws NullPointerException from
        // matcher rather than returning false.
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(pwd);
        if (!matcher.matches()) {
            APP.showToast(R.string.login_pwd_format_error);
            ret = false;
        }
        return ret;
    }

    class PwdResponseKeys {
        static final String code = "code";
        static final String msg = "msg";
        static final String body = "body";
    }

    /**
     * Form field names for the request bodies; the same value can use different keys across flows,
     * such as password versus new_pwd.
     */
    class PwdParamKeys {
        static final String pcodeSid = "pcode_sid";
        static final String password = "password";

        static final String userName = "user_name";
        static final String phone = "phone";
        static final String pcode = "pcode";
        static final String oldPwd = "old_pwd";
        static final String newPwd = "new_pwd";

        static final String device = "device";
        static final String sessionId = "session_id";
        static final String versionId = "version_id";
        static final String channelId = "channel_id";
    }

}
