package com.torbedor.iReader.account;

import com.torbedor.iReader.app.AppSession;
import com.torbedor.iReader.app.URL;

import org.json.JSONObject;

import java.util.Map;

/** The base of the account requests: the signed common parameters and a request's life and result. */
public class AccountRequestBase {
    /** May veto a change of the signed-in user that a request brings. */
    public IAccountChangeCallback ideaListener;
    protected int resultCode;

    /** The server's code and message of the last answer (-1 when it could not be read). */
    public int errorCode;
    public String errorMsg = "";

    private volatile boolean mActive = true;

    /** Adds the common parameters and the signature ("sign") to a request body. */
    public static void appendCommonParams(Map<String, String> params) {
        URL.addCommonParams(params);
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

    /** Drops the last request for the one about to start: the answer wanted is the new one's. */
    protected void cancelRequest() {
        mActive = true;
    }

    /** Reads {"code": 0, "msg": ...}; true when code is 0. */
    protected boolean parseResponse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            errorCode = o.optInt("code", -1);
            errorMsg = o.optString("msg", "");
            return errorCode == 0;
        } catch (Exception e) {
            errorCode = -1;
            errorMsg = "";
            return false;
        }
    }
}
