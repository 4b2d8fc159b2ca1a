/*
 * Confirms a QR-code login for the current account. parseSnCode extracts sn and code from scanned
 * JSON into a map; the constructor takes that map, and startQrLogin adds the user key, token,
 * device fields and common parameters before posting it. The reply counts as success only when its
 * code is 0, which shows a toast and reports status 1. A nonzero code or malformed JSON reports 3,
 * and a network error reports 2. cancel only suppresses later callbacks and the toast; the request
 * itself keeps running.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QrLoginHelper {
    private NetChannel channel;
    private AuthorizeCallback authorizeCallback;

    /**
     * Checked when a reply or error arrives, not when the request is sent.
     */
    private boolean cancelled = false;
    private HashMap<String, String> params;

    public void cancel() {
        cancelled = true;
    }

    public QrLoginHelper(HashMap<String, String> paramsMap) {
        params = paramsMap;
    }

    public void startQrLogin(AuthorizeCallback callback) {
        authorizeCallback = callback;
        // A null or empty map, such as the null that parseSnCode returns on bad input, returns
        // without a request or callback.
        if (params == null || params.isEmpty()) {
            return;
        }
        ChannelListener listener = new ChannelListener() {

            @Override
            public void onChannelEvent(int evtType, Object arg) {
                switch (evtType) {
                    // response received
                    case HttpChannel.EVENT_STRING: {
                        handleLoginResponse((String) arg);
                    }
                    break;

                    // network error
                    case HttpChannel.EVENT_ERROR: {
                        notifyStatus(2);
                    }
                    break;
                }
            }
        };
        channel = new NetChannel(listener);
        // Writes into the caller's map, so the map passed to the constructor gains these entries.
        params.put(QrParamKeys.userName, Account.getInstance().getUserKey());
        params.put(QrParamKeys.token, Account.getInstance().getToken());
        params.put("imei", DeviceInfor.getIMEI());
        params.put("device", DeviceInfor.mModelNumber);
        AccountRequestBase.appendCommonParams(params);
        channel.post(URL.appendURLParam(URL.URL_ACCOUNT_K12_QR_LOGIN), params);
    }

    private void handleLoginResponse(String raw) {
        if (cancelled) {
            return;
        }
        try {
            JSONObject json = new JSONObject(raw);
            int code = json.getInt("code");
            if (code == 0) {
                APP.showToast(AppConstants.LOGIN_SUCCESS_TIP);
                if (authorizeCallback != null) {
                    // Calls the callback directly, since the cancelled check already ran at the
                    // top of this method.
                    authorizeCallback.onStatus(1);
                }
            } else {
                notifyStatus(3);
            }
        } catch (JSONException e) {
            notifyStatus(3);
        }
    }

    private void notifyStatus(int status) {
        if (!cancelled && authorizeCallback != null) {
            authorizeCallback.onStatus(status);
        }
    }

    private class QrParamKeys {
        static final String userName = "userName";
        static final String token = "token";
        static final String timestamp = "timestamp";
        static final String sign = "sign";
    }

    /**
     * Both sn and code must be present; if either is missing, the result is null rather than a
     * partial map.
     */
    public static final HashMap<String, String> parseSnCode(JSONObject json) {
        HashMap<String, String> params = new HashMap<String, String>();
        String sn, code;
        try {
            sn = json.getString("sn");
            code = json.getString("code");
            params.put("sn", sn);
            params.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
            params = null;
        }
        return params;
    }

}
