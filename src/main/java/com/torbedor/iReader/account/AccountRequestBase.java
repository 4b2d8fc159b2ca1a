package com.torbedor.iReader.account;

import com.torbedor.iReader.app.AppSession;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpClientHandle;

import org.json.JSONObject;

import java.util.Map;

/** The base of the account requests: the signed common parameters and a request's life and result. */
public class AccountRequestBase {
    /** May veto a change of the signed-in user that a request brings. */
    public IAccountChangeCallback accountChangeCallback;
    protected int resultCode;

    /** The server's code and message of the last answer (-1 when it could not be read). */
    public int errorCode;
    public String errorMsg = "";

    /** Of the last login answer: the server's message (shown before a failure's tip), the user signed in,
     * whether the server made a new account for it and whether it has no phone bound. */
    protected String loginMessage = "";
    protected String loginUserName;
    protected boolean newUser;
    protected boolean noPhone;

    /**
     * Volatile, so an answer on another thread sees the latest value.
     */
    private volatile boolean mActive = true;

    /** Adds the common parameters and the signature ("sign") to a request body. */
    public static void appendCommonParams(Map<String, String> params) {
        URL.addCommonParams(params);
        // The sign is computed after the common parameters are in, so it covers them; anything put
        // in afterwards is not signed.
        params.put("sign", URL.sign(params));
    }

    /** Clears the server session the requests carry (a start without a third-party sign-in). */
    public static void clearSession() {
        AppSession.clearSession();
    }

    public void activate() {
        mActive = true;
    }

    /** Whether the request's answer is still wanted. */
    public boolean isActive() {
        return mActive;
    }

    /** Drops the last request (its channel) for the one about to start: the answer wanted is the new one's. */
    protected void cancelRequest(HttpClientHandle last) {
        if (last != null) {
            last.cancel();
        }
        // Wanted again, so the new request's answer is not dropped.
        mActive = true;
    }

    /** Reads {"code": 0, "msg": ...}; true when code is 0. */
    protected boolean parseResponse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // A body without "code" reads as -1, a failure.
            errorCode = o.optInt("code", -1);
            errorMsg = o.optString("msg", "");
            return errorCode == 0;
        } catch (Exception e) {
            errorCode = -1;
            errorMsg = "";
            return false;
        }
    }

    /**
     * Reads a login answer ({"code", "msg", "body": {userName, reg_type, nick, avatar, phone, k, t, token,
     * is_new}}) and, on code 0, signs its user in through Account (unless accountChangeCallback vetoes the change).
     */
    protected boolean parseLoginResponse(String json) {
        // Reset so a failed login leaves no values from an earlier one.
        loginUserName = null;
        newUser = false;
        noPhone = false;
        try {
            JSONObject o = new JSONObject(json);
            resultCode = errorCode = o.optInt("code", -1);
            errorMsg = o.optString("msg", "");
            loginMessage = errorMsg;
            if (errorCode != 0) {
                return false;
            }
            // A missing body or userName throws, and the catch turns it into code -1; errorMsg
            // keeps the server's message.
            JSONObject body = o.getJSONObject("body");
            String userName = body.getString("userName");
            Account account = Account.getInstance();
            // The veto comes before anything is saved. A vetoed login returns false while
            // errorCode stays 0.
            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(account.getUserName(), userName)) {
                return false;
            }
            String phone = body.optString("phone", "");
            account.saveLoginData(body.optString("k", ""), body.optString("t", ""), body.optString("avatar", ""), userName,
                    body.optString("reg_type", ""), body.optString("nick", ""), body.optString("token", ""), phone);
            account.saveLoginRecord(phone, LoginType.Phone);
            loginUserName = userName;
            newUser = body.optBoolean("is_new", false);
            // True when the body has no phone or an empty one.
            noPhone = phone.length() == 0;
            return true;
        } catch (Exception e) {
            resultCode = errorCode = -1;
            return false;
        }
    }

    /** Signs a request body: the common parameters and "sign" over them. */
    public static void sign(Map<String, String> params) {
        // The same as appendCommonParams.
        appendCommonParams(params);
    }
}
