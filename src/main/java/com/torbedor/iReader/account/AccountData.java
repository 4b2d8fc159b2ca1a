package com.torbedor.iReader.account;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user's identity and profile. Every field is "" when unknown. */
public class AccountData {
    public String userId = "";
    public String userName = "";
    public String userKey = "";
    public String nickKey = "";
    public String nickValue = "";
    public String userToken = "";
    public String zyeid = "";
    public String userType = "";
    public String nickname = "";
    public String phone = "";
    public String bindWechat = "";
    public String bindQq = "";
    public String avatar = "";

    /** A user the server gave a name to, on a known device. */
    public boolean isValid() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId);
    }

    /** Whether the user key and token of a signed-in account are there. */
    public boolean hasKeys() {
        return !TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(userToken);
    }

    public void copyFrom(AccountData o) {
        userId = o.userId;
        userName = o.userName;
        userKey = o.userKey;
        nickKey = o.nickKey;
        nickValue = o.nickValue;
        userToken = o.userToken;
        zyeid = o.zyeid;
        userType = o.userType;
        nickname = o.nickname;
        phone = o.phone;
        bindWechat = o.bindWechat;
        bindQq = o.bindQq;
        avatar = o.avatar;
    }

    /** Updates data with the profile fields that the server's user info holds. */
    public static void fromJson(String json, AccountData data) throws JSONException {
        JSONObject o = new JSONObject(json);
        data.nickname = o.optString("nick", data.nickname);
        data.avatar = o.optString("avatar", data.avatar);
        data.phone = o.optString("phone", data.phone);
        data.bindWechat = o.optString("bindWechat", data.bindWechat);
        data.bindQq = o.optString("bindQQ", data.bindQq);
        data.nickKey = o.optString("nickKey", data.nickKey);
        data.nickValue = o.optString("nickValue", data.nickValue);
    }
}
