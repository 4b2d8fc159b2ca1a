package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;

import java.util.Map;

import org.json.JSONObject;

/** The base of the account requests: the signed common parameters and a request's life and result. */
public class AccountRequestBase {
    /** May veto a change of the signed-in user that a request brings. */
    public IAccountChangeCallback ideaListener;
    protected int errorCode;
    protected String errorMsg = "";
    protected int resultCode;
    private volatile boolean mActive;

    /** A request is active from its start until cancelled; replies to an inactive one are dropped. */
    protected void activate() {
        mActive = true;
    }

    protected boolean isActive() {
        return mActive;
    }

    protected void cancelRequest() {
        mActive = false;
    }

    /** Reads the server's {"code", "msg"} into errorCode and errorMsg; true when code is 0. */
    protected boolean parseResponse(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            errorCode = json.getInt("code");
            errorMsg = json.optString("msg");
            return errorCode == 0;
        } catch (Exception e) {
            errorCode = -1;
            errorMsg = "";
            return false;
        }
    }

    /** Adds the common parameters and the signature ("sign") to a request body. */
    public static void appendCommonParams(Map<String, String> params) {
        URL.addCommonParams(params);
        params.put("sign", URL.sign(params));
    }
}
