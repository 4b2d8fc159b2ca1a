/*
 * Binds a phone number to the current account, or changes the bound number, by posting the phone
 * and a pcode to one of three endpoints chosen by mode. bindPhone cancels any earlier request,
 * builds the form with the user key, token and device fields, and posts it on a new NetChannel.
 * Replies and errors are ignored unless the inherited isActive returns true. The overriding
 * parseResponse reads code and msg, treats only code 0 as success, and passes the message to the
 * callback in every case.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.Map;

import org.json.JSONObject;

public class PhoneBinder extends AccountRequestBase {

    /**
     * Mode values for setMode; any other value falls back to the plain bind URL.
     */
    public static final int bindMode = 1;
    public static final int changeOriginMode = 2;
    public static final int changeNewMode = 3;

    private NetChannel channel;
    private PhoneBindCallback callback;
    /**
     * Read on each bindPhone call, so setMode must come before bindPhone to take effect.
     */
    private int mode = bindMode;

    private ChannelListener listener = new ChannelListener() {
        @Override
        public void onChannelEvent(int evType, Object arg) {
            switch (evType) {
                // response received
                case HttpChannel.EVENT_STRING: {
                    if (isActive()) {
                        String json = (String) arg;
                        parseResponse(json);
                    }
                }
                break;

                // network error
                case HttpChannel.EVENT_ERROR: {
                    if (isActive() && callback != null) {
                        callback.onResult(false, APP.getString(R.string.tip_internet_error));
                    }
                }
                break;
            }
        }
    };

    public void setMode(int eventType) {
        mode = eventType;
    }

    public void bindPhone(String phone, String pCode) {
        // Returns without any callback when either value is empty, so the caller gets no result in
        // that case.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pCode)) {
            return;
        }
        // Hands the previous channel to cancelRequest before a new one replaces it.
        cancelRequest(channel);
        // Uses appendURLParam rather than the NoSign variant used by the password and platform
        // requests.
        String url = URL.appendURLParam(resolveUrl());
        Map<String, String> requestData = buildRequestData(phone, pCode);
        channel = new NetChannel(listener);
        channel.post(url, requestData);

    }

    private String resolveUrl() {
        if (mode == changeOriginMode) {
            return URL.URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN;
        } else if (mode == changeNewMode) {
            return URL.URL_ACCOUNT_K12_CHANGE_PHONE_NEW;
        }
        return URL.URL_ACCOUNT_K12_BINDPHONE;
    }

    public void setCallback(PhoneBindCallback callback) {
        this.callback = callback;
    }

    private Map<String, String> buildRequestData(String phone, String pCode) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(PhoneParamKeys.phone, phone);

        // The userName field carries getUserKey, not getUserName.
        postData.put(PhoneParamKeys.userName, Account.getInstance().getUserKey());
        postData.put(PhoneParamKeys.token, Account.getInstance().getToken());
        postData.put(PhoneParamKeys.pCode, pCode);
        postData.put(PhoneParamKeys.channelId, Device.CHANNEL_ID);
        postData.put(PhoneParamKeys.versionId, Device.APP_UPDATE_VERSION);
        postData.put(PhoneParamKeys.imei, DeviceInfor.getIMEI());
        postData.put(PhoneParamKeys.device, DeviceInfor.mModelNumber);
        appendCommonParams(postData);
        return postData;
    }

    @Override
    protected boolean parseResponse(String raw) {
        boolean ret = false;
        try {
            JSONObject json = new JSONObject(raw);
            // errorCode and errorMsg are the inherited fields, so they keep this reply's values
            // after the method returns.
            errorCode = json.getInt("code");
            errorMsg = json.getString("msg");
            if (errorCode != 0) {
                if (callback != null) {
                    callback.onResult(false, errorMsg);
                }
            } else {
                if (callback != null) {
                    callback.onResult(true,
                            errorMsg);
                }
                ret = true;
            }
        } catch (Throwable ex) {
            if (callback != null) {
                callback.onResult(false, errorMsg);
            }
            LOG.e(ex);
        }

        return ret;
    }

    /**
     * Receives the server msg on success as well as on failure.
     */
    public interface PhoneBindCallback {
        void onResult(boolean isSuccess, String msg);
    }

    class PhoneParamKeys {
        static final String phone = "phone";
        static final String pCode = "pCode";
        static final String imei = "imei";
        static final String device = "device";
        static final String channelId = "channelId";
        static final String versionId = "versionId";
        static final String ver = "ver";

        static final String userName = "userName";
        static final String token = "token";
    }

}
