/*
 * Logs in or binds the account through a third-party platform by sending the platform user id and
 * tokens to the account server inside an encrypted envelope. loginByPlatform checks the required
 * fields, cancels any earlier request, builds the form and posts it. The listener reports
 * onBindingCancel when the request is no longer active, and otherwise onBindingResult, with -1 on
 * network errors and the result of parseLoginResponse on replies. buildLoginRequest puts the
 * platform data in JSON, encrypts it with a random eight-digit key, encrypts that key with a
 * configured public key, and sends both as bindinfo. nick, avatar and merged are set beforehand
 * and add optional fields.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.CipherUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.CryptoUtil;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PlatformLogin extends AccountRequestBase {

    private NetChannel channel;
    /**
     * Public and also set through setCallback; it is read on each event, so replacing it redirects
     * pending results.
     */
    public BindingCallback callback;

    private boolean merged;
    private String nick, avatar;

    private ChannelListener listener = new ChannelListener() {
        @Override
        public void onChannelEvent(int evType, Object arg) {
            switch (evType) {
                // network error
                case HttpChannel.EVENT_ERROR: {
                    LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                    // A request that is no longer active is reported as cancelled rather than
                    // failed.
                    if (!isActive()) {
                        if (callback != null) {
                            callback.onBindingCancel();
                        }
                    } else {
                        if (callback != null) {
                            // A network error is reported as failure with code -1 and an empty
                            // message.
                            callback.onBindingResult(false, -1, "");
                        }
                    }
                }
                break;

                // response received
                case HttpChannel.EVENT_STRING: {
                    if (!isActive()) {
                        if (callback != null) {
                            callback.onBindingCancel();
                        }
                    } else {
                        String json = (String) arg;
                        // parseLoginResponse is inherited, and its result is logged together with
                        // errorCode before the callback runs.
                        boolean ret = parseLoginResponse(json);
                        LOG.I("LOG", "Ret:" + String.valueOf(ret) + " mErrorno:" + String.valueOf(errorCode));
                        if (callback != null) {
                            callback.onBindingResult(ret, errorCode, errorMsg);
                        }
                    }
                }
                break;
            }
        }
    };

    public void loginByPlatform(
            String pfName, int authMode, String openId, String pfToken, String expiresIn
    ) {
        // Delegates with no refresh token or refresh expiry, so those JSON fields are omitted.
        loginByPlatform(pfName, authMode, openId, pfToken, expiresIn, null, null);
    }

    public void loginByPlatform(String platform, int authMode, String uid,
                                String authToken, String expiresIn, String refreshToken,
                                String refreshExpiresIn) {
        // platform, uid and authToken are required, but expiresIn is not; a missing required value
        // is reported as a cancel and no request is made.
        if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(authToken)) {
            if (callback != null) {
                callback.onBindingCancel();
            }
            return;
        }
        cancelRequest(channel);

        // buildLoginRequest returns null if JSON building or encryption throws, and that null is
        // then passed to post.
        Map<String, String> requestData =
                buildLoginRequest(platform, authMode, uid,
                        authToken, expiresIn, refreshToken, refreshExpiresIn);
        channel = new NetChannel(listener);
        if (callback != null) {
            // onBindingStart comes after validation and the cancel, so rejected input never
            // produces a start callback.
            callback.onBindingStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PLATFORM_LOGIN), requestData);

    }

    public void setCallback(BindingCallback pCallback) {
        callback = pCallback;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private Map<String, String> buildLoginRequest(String platform, int authMode, String uid,
                                                  String authToken, String expiresIn, String refreshToken,
                                                  String refreshExpiresIn) {
        ArrayMap<String, String> bindInfoJson = null;
        try {
            // SecureRandom supplies the per-request symmetric key below.
            Random random = new SecureRandom();
            JSONObject jaDeviceInfo = new JSONObject();
            jaDeviceInfo.put(BindInfoKeys.pkgName, DeviceInfor.getApkPackageName());
            jaDeviceInfo.put(BindInfoKeys.platform, platform);
            jaDeviceInfo.put(BindInfoKeys.authMode, authMode);
            jaDeviceInfo.put(BindInfoKeys.uid, uid);
            jaDeviceInfo.put(BindInfoKeys.authToken, authToken);
            jaDeviceInfo.put(BindInfoKeys.expiresIn, expiresIn);
            // Optional fields are added only when non-empty, so the server sees them as absent
            // rather than blank.
            if (!TextUtils.isEmpty(nick)) {
                jaDeviceInfo.put(BindInfoKeys.nick, nick);
            }
            if (!TextUtils.isEmpty(avatar)) {
                jaDeviceInfo.put(BindInfoKeys.avatar, avatar);
            }
            if (!TextUtils.isEmpty(refreshToken)) {
                jaDeviceInfo.put(BindInfoKeys.refreshToken, refreshToken);
            }
            if (!TextUtils.isEmpty(refreshExpiresIn)) {
                jaDeviceInfo.put(BindInfoKeys.refreshExpiresIn, refreshExpiresIn);
            }
            String strBindInfo = jaDeviceInfo.toString();
            // nextInt(89999999) yields 0 to 89999998, so adding 10000000 gives an eight-digit key
            // from 10000000 to 99999998.
            String strDeviceInfo = String.valueOf(random.nextInt(89999999) + 10000000);
            String strServerKey = AppDgConfig.publicKey;
            // Encrypts the random key with AppDgConfig.publicKey; the result goes in DesKey, while
            // the plain key encrypts the JSON placed in Data.
            strServerKey = CryptoUtil.encryptByPublicKey(strDeviceInfo, strServerKey);
            JSONObject jData = new JSONObject();
            jData.put(BindInfoKeys.desKey, strServerKey);
            // The bind JSON is UTF-8 encoded, encrypted with the eight-digit key and Base64
            // encoded so it fits a string field.
            jData.put(BindInfoKeys.data, BASE64.encode(CipherUtil
                    .encryptBytes(strBindInfo.getBytes("UTF-8"), strDeviceInfo)));
            // strBindInfo is reused to hold the outer envelope with DesKey and Data.
            strBindInfo = jData.toString();
            bindInfoJson = new ArrayMap<String, String>();
            bindInfoJson.put(BindParamKeys.bindinfo, strBindInfo);
            bindInfoJson.put(BindParamKeys.imei, DeviceInfor.getIMEI());
            bindInfoJson.put(BindParamKeys.ver, "1.0");
            bindInfoJson.put(BindParamKeys.channelId, Device.CHANNEL_ID);
            bindInfoJson.put(BindParamKeys.versionId, Device.APP_UPDATE_VERSION);
            bindInfoJson.put(BindParamKeys.device, DeviceInfor.mModelNumber);
            bindInfoJson.put(BindParamKeys.userName, Account.getInstance().getUserName());
            // is_bindme is always 1 here; is_mergeme is sent only after setMerged(true).
            bindInfoJson.put(BindParamKeys.isBindme, "1");
            if (merged) {
                bindInfoJson.put(BindParamKeys.isMergeme, "1");
            }

            appendCommonParams(bindInfoJson);
        } catch (Exception e) {
            // Any failure discards the partly built fields and yields null.
            bindInfoJson = null;
        }

        return bindInfoJson;
    }

    /**
     * Keys inside the encrypted JSON and its envelope.
     */
    class BindInfoKeys {
        static final String desKey = "DesKey";
        static final String data = "Data";
        static final String uid = "uid";
        static final String pkgName = "pkg_name";
        static final String platform = "platform";
        static final String authMode = "auth_mode";
        static final String authToken = "auth_token";
        static final String expiresIn = "expires_in";
        static final String refreshToken = "refresh_token";
        static final String refreshExpiresIn = "refresh_expires_in";
        static final String nick = "nick";
        static final String avatar = "avatar";
    }

    /**
     * Form field keys of the outer request.
     */
    class BindParamKeys {
        static final String bindinfo = "bindinfo";
        static final String imei = "imei";
        static final String device = "device";
        static final String channelId = "channel_id";
        static final String versionId = "version_id";
        static final String ver = "ver";

        static final String userName = "user_name";
        static final String isBindme = "is_bindme";
        static final String isMergeme = "is_mergeme";
    }
}
