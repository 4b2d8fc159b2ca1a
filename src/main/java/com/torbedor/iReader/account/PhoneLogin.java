/*
 * Posts a login request to the account login URL with the phone number and either an SMS code or a
 * password. The current user name, device, channel and version fields and the base class's common
 * parameters go with it. A string reply is checked by parseLoginResponse, and the inherited
 * errorCode, errorMsg, loginUserName, newUser and noPhone values go to the callback together with
 * the reply's pcode_sid. A network error reports failure with code -1. The callback is optional
 * and must be set before login to see onLoginStart.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import org.json.JSONObject;

/** Login with a phone number and its SMS code, or with a phone number and password. */
public class PhoneLogin extends AccountRequestBase {

    private LoginCallback callback;
    /**
     * Each login call replaces this with a new channel.
     */
    private NetChannel channel;

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /** One of pcode and password is given. */
    public void login(String phone, String pcode, String password) {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("phone", phone);
        // A non-empty pcode wins; otherwise the password is sent, even when it is null or empty.
        if (!TextUtils.isEmpty(pcode)) {
            postData.put("pcode", pcode);
        } else {
            postData.put("password", password);
        }
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("imei", DeviceInfor.getIMEI());
        postData.put("device", DeviceInfor.mModelNumber);
        postData.put("channel_id", Device.CHANNEL_ID);
        postData.put("version_id", Device.APP_UPDATE_VERSION);
        appendCommonParams(postData);
        channel = new NetChannel(new ChannelListener() {
            @Override
            public void onChannelEvent(int evType, Object arg) {
                if (evType == HttpChannel.EVENT_STRING) {
                    String raw = (String) arg;
                    boolean ok = parseLoginResponse(raw);
                    String sid = null;
                    try {
                        // pcode_sid is read from the body object. A reply that is not JSON, or one
                        // without a body, throws here and leaves sid null while the parsed result
                        // still goes out.
                        sid = new JSONObject(raw).optJSONObject("body").optString("pcode_sid", null);
                    } catch (Exception e) {
                        sid = null;
                    }
                    if (callback != null) {
                        callback.onLoginFinish(ok, sid, errorCode, errorMsg, loginUserName, newUser, noPhone);
                    }
                } else if (evType == HttpChannel.EVENT_ERROR && callback != null) {
                    callback.onLoginFinish(false, null, -1, "", null, false, false);
                }
            }
        });
        // onLoginStart is called before the request is posted.
        if (callback != null) {
            callback.onLoginStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_LOGIN), postData);
    }
}
