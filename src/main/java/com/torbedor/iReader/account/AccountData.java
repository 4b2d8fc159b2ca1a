package com.torbedor.iReader.account;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user's identity and profile, as Account keeps it. */
public class AccountData {
    /**
     * Fields start as empty strings; copyFrom may still copy in nulls, which isEmpty treats as
     * empty.
     */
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

    /** A user the server has registered: a name and an account type. */
    public boolean isValid() {
        // userId plays no part in validity.
        return !isEmpty(userName) && !isEmpty(userType);
    }

    /** Signed in with a user key and token (a phone or platform login). */
    public boolean hasKeys() {
        return !isEmpty(userKey) && !isEmpty(userToken);
    }

    public void copyFrom(AccountData other) {
        // Copies every field; a new field has to be added here too.
        userId = other.userId;
        userName = other.userName;
        userKey = other.userKey;
        nickKey = other.nickKey;
        nickValue = other.nickValue;
        userToken = other.userToken;
        zyeid = other.zyeid;
        userType = other.userType;
        nickname = other.nickname;
        phone = other.phone;
        bindWechat = other.bindWechat;
        bindQq = other.bindQq;
        avatar = other.avatar;
    }

    /** Takes the profile fields that the server's user info carries into data. */
    public static AccountData fromJson(String jsonStr, AccountData data) throws JSONException {
        // An unparsable string throws before any field is touched, so data stays as it was.
        JSONObject json = new JSONObject(jsonStr);
        // The current value is the fallback, so a missing key leaves its field unchanged. The
        // server's key is "bindQQ".
        data.nickname = json.optString("nick", data.nickname);
        data.avatar = json.optString("avatar", data.avatar);
        data.phone = json.optString("bindPhone", data.phone);
        data.bindWechat = json.optString("bindWechat", data.bindWechat);
        data.bindQq = json.optString("bindQQ", data.bindQq);
        data.zyeid = json.optString("zyeid", data.zyeid);
        return data;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
