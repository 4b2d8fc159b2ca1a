package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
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

    /** Adds the common parameters and the signature ("sign") to a request body. */
    public static void appendCommonParams(Map<String, String> params) {
        URL.addCommonParams(params);
        params.put("sign", URL.sign(params));
    }

    /** The same for a JSON body: its fields are signed as text. */
    public static void appendCommonParams(JSONObject json) throws JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, json.getString(key));
        }
        appendCommonParams(params);
        json.put("timestamp", params.get("timestamp"));
        json.put("sign", params.get("sign"));
    }
}
