/*
 * Fetches the logged-in user's profile from one of two endpoints and writes it into Account.
 * requestUserInfo posts an unsigned form with the user key and token, while requestAccountInfo
 * posts a form signed with the session. Both hand replies to parseUserInfo, which updates Account,
 * builds a Bundle of display fields and reports through UserInfoCallback. A network error on
 * either path reports errno -1.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 请求用户信息
 * 
 *
 */
public class UserInfoRequest {

    class ProfileResponseKeys {
        /** 返回结果码 */
        static final String CODE = "code";

        /** 返回描述文本 */
        static final String MSG = "msg";

        /** 返回包体内JSON串 */
        static final String BODY = "body";

        /** 手机号 */
        static final String PHONE = "phone";
        /** 性别 */
        static final String SEX = "SEX";
        /** 用户昵称 */
        static final String NICK = "nick";
        /** 用户头像 */
        static final String AVATAR = "avatar";
    }

    class SignRequestKeys {
        /** 用户名 */
        static final String USER_NAME = "user_name";
        /** session */
        static final String SESSION_ID = "session_id";
        /** 时间戳 */
        static final String TIMESTAMP = "timestamp";
        /** 签名 */
        static final String SIGN = "sign";
    }

    private NetChannel channel;
    private UserInfoCallback callback;

    /**
     * Posts to the K12 user-info endpoint with inline camelCase keys. The common parameters are
     * appended before channelId and versionId, so those two replace any same-named common entry.
     */
    public void requestUserInfo() {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("device", DeviceInfor.mModelNumber);
        postData.put("userName", Account.getInstance().getUserKey());
        postData.put("token", Account.getInstance().getToken());
        postData.put("imei", DeviceInfor.getIMEI());
        AccountRequestBase.appendCommonParams(postData);
        postData.put("channelId", Device.CHANNEL_ID);
        postData.put("versionId", Device.APP_UPDATE_VERSION);

        NetChannel channel = new NetChannel(new ChannelListener() {
            @Override
            public void onChannelEvent(int result, Object objResult) {
                switch (result) {
                    case HttpChannel.EVENT_ERROR:
                        // The error Bundle carries only errno -1, with no errmsg.
                        if (callback != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("errno", -1);
                            callback.onFinish(false, bundle);
                        }
                        break;

                    case HttpChannel.EVENT_STRING:
                        // The reply is passed on unchecked; parseUserInfo decides success and
                        // makes the callback itself.
                        parseUserInfo((String) objResult);
                        break;

                    default:
                        break;
                }
            }
        });
        if (callback != null) {
            callback.onStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_USER_INFO), postData);
    }
    
    
    /**
     * Same handling as requestUserInfo, but the form comes from buildSignedParams and goes to the
     * account user-info endpoint.
     */
    public void requestAccountInfo() {
        Map<String, String> postData = buildSignedParams();

        NetChannel channel = new NetChannel(new ChannelListener() {
            @Override
            public void onChannelEvent(int result, Object objResult) {
                switch (result) {
                    case HttpChannel.EVENT_ERROR:
                        if (callback != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("errno", -1);
                            callback.onFinish(false, bundle);
                        }
                        break;

                    case HttpChannel.EVENT_STRING:
                        parseUserInfo((String) objResult);
                        break;

                    default:
                        break;
                }
            }
        });
        if (callback != null) {
            callback.onStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO), postData);
    }

    public void setCallback(UserInfoCallback callback) {
        this.callback = callback;
    }
    

    /**
     * Puts user name, session id and a fresh millisecond timestamp into a TreeMap and signs the
     * key-sorted string from Util.getSortedParamStr. sign is added afterwards, so the signature
     * covers only the three other fields.
     */
    protected Map<String, String> buildSignedParams() {
        SortedMap<String, String> postMap = new TreeMap<String, String>();
        postMap.put(SignRequestKeys.USER_NAME, Account.getInstance().getUserName());
        postMap.put(SignRequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        postMap.put(SignRequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String paramStr = Util.getSortedParamStr(postMap);
        String sign = Account.getInstance().signContent(paramStr);
        postMap.put(SignRequestKeys.SIGN, sign);
        return postMap;
    }
    
    /**
     * With code 0 and a body, Account is updated from the body JSON first; the Bundle is filled
     * and onFinish(true) called only when a callback is set. The method returns true even with no
     * callback.
     */
    protected boolean parseUserInfo(String result) {
        boolean ret = false;
        int code = 0;
        String msg = "";
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(result);
            code = json.getInt(ProfileResponseKeys.CODE);
            if (code == 0) {
                JSONObject jsonBody = json.getJSONObject(ProfileResponseKeys.BODY);
                if (jsonBody != null) {
                    Account.getInstance().updateFromJson(jsonBody.toString());
                    if (callback != null) {
                        parseExtInfo(jsonBody.toString(), bundle);
                        callback.onFinish(true, bundle);
                    }
                    ret = true;
                    return ret;
                }
            } else {
                msg = json.optString(ProfileResponseKeys.MSG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for a non-zero code or any exception. errno is the code read, so a code of 0
        // whose body could not be read reports errno 0 with an empty errmsg.
        if (callback != null) {
            bundle.putInt("errno", code);
            bundle.putString("errmsg", msg);
            callback.onFinish(false, bundle);
        }
        return ret;
    }
    
    /**
     * Copies display fields into the bundle, each as an empty string when absent, since optString
     * defaults to "". The phone comes from bindPhone rather than the PHONE key, and the avatar
     * passes through Util.convertAvatar before storing.
     */
    private void parseExtInfo(String result, Bundle bundle) {
        try {
            JSONObject json = new JSONObject(result);
            String nick = json.optString("nick");
            String phone = json.optString("bindPhone");
            bundle.putString("nick", nick);
            bundle.putString("avatar", Util.convertAvatar(json.optString("avatar")));
            bundle.putString("bindPhone", phone);
            bundle.putString("bindWechat", json.optString("bindWechat"));
            bundle.putString("bindQQ", json.optString("bindQQ"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
