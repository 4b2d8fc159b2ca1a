/*
 * Registers the device as an account in two stages. tryAutoRegister throttles calls, posts device
 * details to the registration endpoint and, when that reply is not usable, falls back to
 * requestAutoRegister. requestAutoRegister posts the same fields to a second endpoint whose reply
 * has a different shape. Both parsers can be refused by the base class's account-change callback;
 * on success they save the returned user into Account and report through AutoRegisterCallback.
 * Network errors on either endpoint retry through the second endpoint, sharing one retry counter.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 自动注册
 *
 */
public class AutoRegister extends AccountRequestBase {
    class RegistRequestKeys {
        /** IMEI */
        static final String IMEI = "imei";
        /** model */
        static final String DEVICE = "device";
        /** 客户端id */
        static final String CLIENT_ID = "client_id";
        /** 渠道号 */
        static final String CHANNEL_ID = "channel_id";
        /** 版本号 */
        static final String VERSION_ID = "version_id";
        /** 是否新开账号 */
        static final String IS_CREATE_ZYEID = "is_create_zyeid";
        
    }

    class RegistResponseKeys {
        /** 返回结果码 */
        static final String CODE = "code";

        /** 返回包体内JSON串 */
        static final String BODY = "body";

        /** 用户名 */
        static final String NAME = "name";
        /** 账号类型 */
        static final String REG_TYPE = "reg_type";
        /** 昵称 */
        static final String NICK = "nick";
        /** zyeid */
        static final String ZYEID = "zyeid";
        /** 手机号码 */
        static final String PHONE = "phone";

    }

    /**
     * Keys for the second endpoint's reply, whose casing differs from the first; STATUS_OK is
     * compared ignoring case.
     */
    class AutoRegResponseKeys {
        /** 返回结果码 */
        static final String STATUS = "Status";

        static final String STATUS_OK = "OK";

        /** 返回包体内JSON串 */
        static final String DATA = "Data";

        /** 用户名 */
        static final String USER_NAME = "UserName";
        /** 账号类型 */
        static final String RGT = "Rgt";
        /** 昵称 */
        static final String NICK_NAME = "NickName";
        /** usertoken */
        static final String USER_TOKEN = "UserToken";
        /** zyeid */
        static final String ZYEID = "zyeid";
        /** 包体中的userinfo */
        static final String USER_INFO = "userInfo";
        /** 手机号 */
        static final String PHONE = "phone";

    }

    /** 最短重试间隔：2分钟 */
    private static final int RETRY_INTERVAL_MS = 1000 * 60 * 2;

    /**
     * Extra requests allowed after network errors. With retryCount at 0, successive errors raise
     * it to 1, 2 and 3, each sending a new request; the fourth error sees 3 and reports
     * onFinish(false, -1).
     */
    private static final int MAX_RETRY = 3;

    private NetChannel channel;
    private AutoRegisterCallback callback;

    /**
     * Shared by both listeners, so errors on the first and on the second endpoint draw from the
     * same MAX_RETRY budget.
     */
    private int retryCount;

    /**
     * Static, so the two-minute throttle spans every AutoRegister instance. requestAutoRegister
     * also updates it, so a fallback or retry pushes the next allowed tryAutoRegister further out.
     */
    private static long lastRequestTime;

    /**
     * Ignores the call when under two minutes separate now from the last request. Because of
     * Math.abs, this also holds when the clock was set back. For example, a call 90000 ms after
     * the previous one returns at once, while one at 120000 ms proceeds. The listener is built
     * before posting, and onStart is called just before the post.
     */
    public void tryAutoRegister() {
        long curTime = System.currentTimeMillis();
        if (Math.abs(curTime - lastRequestTime) < RETRY_INTERVAL_MS) {
            return;
        }
        lastRequestTime = curTime;
        activate();
        // 请求自动注册，第一次请求时调用
        channel = new NetChannel(new ChannelListener() {
            @Override
            public void onChannelEvent(int channelEvent, Object objResult) {
                switch (channelEvent) {
                    case HttpChannel.EVENT_ERROR:
                        // Events arriving after the base class reports inactive are dropped
                        // without any callback.
                        if (isActive()) {
                            if (retryCount < MAX_RETRY) {
                                retryCount += 1;
                                // A network error on the first endpoint retries on the second
                                // endpoint, not the first.
                                requestAutoRegister();
                                
                            } else if (callback != null) {
                                callback.onFinish(false, -1);
                            }
                        }
                        break;

                    case HttpChannel.EVENT_STRING:
                        if (isActive()) {
                            boolean ret = parseRegisterResponse((String) objResult); 
                            // A non-zero code, a parse error or a refused account change all land
                            // here and switch to the second endpoint. No callback reports this
                            // first failure; the only sign is the new request's onStart.
                            if (!ret) {
                                // 未成功则改走自动注册接口
                                requestAutoRegister();
                            } else if (callback != null) {
                                // ret is always true on this branch.
                                callback.onFinish(ret, resultCode);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        Map<String, String> postData = buildRegisterParams();
        if (callback != null) {
            callback.onStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_REGIST), postData);
    }

    public void setCallback(AutoRegisterCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the one form used by both endpoints: device id, the current user id as client_id,
     * channel, version, model and is_create_zyeid fixed at "1", followed by the base class's
     * common parameters.
     */
    private Map<String, String> buildRegisterParams() {
        ArrayMap<String, String> requestData = new ArrayMap<String, String>();
        requestData.put(RegistRequestKeys.IMEI, DeviceInfor.getIMEI());
        requestData.put(RegistRequestKeys.CLIENT_ID, Account.getInstance().getUserId());
        requestData.put(RegistRequestKeys.CHANNEL_ID, Device.CHANNEL_ID);
        requestData.put(RegistRequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        requestData.put(RegistRequestKeys.DEVICE, DeviceInfor.mModelNumber);
        requestData.put(RegistRequestKeys.IS_CREATE_ZYEID, "1");
        appendCommonParams(requestData);
        return requestData;
    }

    /**
     * 解析注册接口的返回结果
     * 
     * @param result 返回json串
     * @return 是否成功
     */
    private boolean parseRegisterResponse(final String result) {
        boolean ret = false;
        String userName;
        String userType;
        String userNick;
        try {
            JSONObject json = new JSONObject(result);
            resultCode = json.getInt(RegistResponseKeys.CODE);
            // A non-zero code returns false without touching Account, so the caller falls back to
            // the second endpoint.
            if (resultCode != 0) {
                return false;
            }
            JSONObject jsonBody = json.getJSONObject(RegistResponseKeys.BODY);
            userName = jsonBody.getString(RegistResponseKeys.NAME);
            userType = jsonBody.getString(RegistResponseKeys.REG_TYPE);
            // nick, zyeid and phone are optional and default to empty; name and reg_type are
            // required, and a missing one throws into the catch.
            userNick = jsonBody.optString(RegistResponseKeys.NICK, "");
            String zyeid = jsonBody.optString(RegistResponseKeys.ZYEID, "");
            String phone = jsonBody.optString(RegistResponseKeys.PHONE, "");
            // The hook sees the current and the new user name and can refuse the change; refusal
            // returns false before anything is saved.
            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                return false;
            }
            // This reply carries no user token, so an empty token is saved alongside name, type,
            // nick and phone.
            Account.getInstance().saveLoginData("", "", null, userName, userType, userNick, "", phone);
            Account.getInstance().setZyeid(zyeid);
            ret = true;
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Posts to the second endpoint, bypassing the throttle while still recording the time. Its
     * string result is final: success or failure goes straight to onFinish. parseAutoRegResponse
     * does not set resultCode, so onFinish receives the value left by the last
     * parseRegisterResponse.
     */
    private void requestAutoRegister() {
        long curTime = System.currentTimeMillis();
        lastRequestTime = curTime;
        activate();
        channel = new NetChannel(new ChannelListener() {
            @Override
            public void onChannelEvent(int channelEvent, Object objResult) {
                switch (channelEvent) {
                    case HttpChannel.EVENT_ERROR:
                        if (isActive()) {
                            if (retryCount < MAX_RETRY) {
                                retryCount += 1;
                                requestAutoRegister();
                                
                            } else if (callback != null) {
                                callback.onFinish(false, -1);
                            }
                        }
                        break;

                    case HttpChannel.EVENT_STRING:
                        if (isActive()) {
                            boolean ret = parseAutoRegResponse((String) objResult);
                            // 失败直接回调
                            if (callback != null) {
                                callback.onFinish(ret, resultCode);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        Map<String, String> postData = buildRegisterParams();
        if (callback != null) {
            callback.onStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_AUTO_REGISTER), postData);
    }

    private boolean parseAutoRegResponse(String result) {
        boolean ret;
        JSONObject json;
        try {
            // The first token is cast to JSONObject, so a reply whose top level is an array or a
            // plain string ends in the catch.
            json = (JSONObject) new JSONTokener(result).nextValue();
            String status = json.getString(AutoRegResponseKeys.STATUS);
            if (status == null || !status.equalsIgnoreCase(AutoRegResponseKeys.STATUS_OK)) {
                return false;
            }
            json = json.getJSONObject(AutoRegResponseKeys.DATA);
            // UserName and Rgt are required; NickName, UserToken, zyeid and the phone inside
            // userInfo are optional and default to empty.
            String userName = json.getString(AutoRegResponseKeys.USER_NAME);
            String userType = json.getString(AutoRegResponseKeys.RGT);
            String userNick = json.optString(AutoRegResponseKeys.NICK_NAME, "");
            String userToken = json.optString(AutoRegResponseKeys.USER_TOKEN, "");
            String zyeid = json.optString(AutoRegResponseKeys.ZYEID, "");
            String phone = "";
            // data中有包含userInfo
            JSONObject jsonUser = json.optJSONObject(AutoRegResponseKeys.USER_INFO);
            if (jsonUser != null) {
                phone = jsonUser.optString(AutoRegResponseKeys.PHONE, "");
            }

            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                return false;
            }
            // Unlike the first endpoint, this path saves the returned UserToken.
            Account.getInstance().saveLoginData("", "", null, userName, userType, userNick, userToken, phone);
            Account.getInstance().setZyeid(zyeid);
            ret = true;
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }
}
