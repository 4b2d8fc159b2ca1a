/*
 * Requests an open-platform access token for a third-party app on behalf of the logged-in account.
 * authorize builds a request signed with the account's session and posts it. The channel listener
 * passes the reply to parseAuthResponse, which fills the shared token and resultCode fields before
 * the callback is told the outcome. The token object is kept across calls: its id, token and
 * expiry are overwritten only by a successful reply, while its code is set on every reply or
 * error.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class AuthOpenClient {
    
    class ResponseKeys {
        /** 返回结果码 */
        static final String CODE = "code";
        /** 返回结果描述 */
        static final String MSG = "msg";
        /** 返回包体内JSON串 */
        static final String BODY = "body";
        
        /** open_id */
        static final String OPEN_UID = "open_uid";
        /** token */
        static final String ACCESS_TOKEN = "access_token";
        /** token 有效期 */
        static final String EXPIRES_IN = "expires_in";
    }
    
    /**
     * Form field names; all but SIGN go into the signed string, and SIGN carries the signature
     * itself.
     */
    class RequestKeys {
        /** 应用id */
        static final String APP_ID = "app_id";
        /** 用户名 */
        static final String USER_NAME = "user_name";
        /** session */
        static final String SESSION_ID = "session_id";
        /** 时间戳 */
        static final String TIMESTAMP = "timestamp";
        /** 应用包名 */
        static final String PACKAGE_NAME = "package_name";
        /** 应用包hash */
        static final String PACKAGE_HASH = "package_hash";
        /** 签名 */
        static final String SIGN = "sign";
    };
    
    AuthCodeCallback callback;
    AuthToken token = new AuthToken();
    
    NetChannel channel;
    
    /**
     * Code of the latest reply. It starts at 0 and changes only when a reply is parsed or a
     * receive timeout occurs, so other network errors report whatever value was left before.
     */
    int resultCode;
    
    /**
     * appId, packageName and packageMd5 are sent as app_id, package_name and package_hash. The
     * callback is stored in a field before posting, and both outcomes pass null as its fourth
     * argument.
     */
    public void authorize(String appId, String packageName, String packageMd5, 
            AuthCodeCallback cb) {
        this.callback = cb;
        Map<String, String> postData = buildSignedParams(appId, packageName, packageMd5);
        NetChannel channel = new NetChannel(new ChannelListener() {
            @Override
            public void onChannelEvent(int result, Object objResult) {
                switch (result) {
                    case HttpChannel.EVENT_ERROR:
                        if (objResult != null && objResult instanceof String) {
                            String strResult = (String) objResult;
                            // Only the exact text "recv timeout" maps to -1; any other error
                            // string or payload keeps the earlier resultCode, for example 0 on a
                            // first call.
                            if ("recv timeout".equals(strResult)) {
                                resultCode = -1;
                            }
                        }
                        token.setCode(resultCode);
                        if (callback != null) {
                            callback.onAuthResult(false, resultCode, token, null);
                        }
                        break;
                        
                    case HttpChannel.EVENT_STRING:
                        String strData = (String) objResult;
                        boolean ret = parseAuthResponse(strData);
                        token.setCode(resultCode);
                        // Success needs both a 0 code and a non-empty open_uid and access_token; a
                        // 0 code whose body fields are missing still reports failure with code 0.
                        if (!ret && callback != null) {
                            callback.onAuthResult(false, resultCode, token, null);
                        } else if (ret && callback != null) {
                            callback.onAuthResult(true, resultCode, token, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_TOKEN), postData);
    }
    
    /**
     * Collects the six request fields in a TreeMap so they stay key-sorted, builds the canonical
     * string with Util.getSortedParamStr and has the account sign it. sign is added only
     * afterwards, so the signature never covers itself. A new millisecond timestamp goes in on
     * each call, so two builds give different signatures.
     */
    protected Map<String, String> buildSignedParams(String appId, String packageName, String packageMd5) {
        SortedMap<String, String> postMap = new TreeMap<String, String>();
        postMap.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
        postMap.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        postMap.put(RequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        postMap.put(RequestKeys.APP_ID, appId);
        postMap.put(RequestKeys.PACKAGE_NAME, packageName);
        postMap.put(RequestKeys.PACKAGE_HASH, packageMd5);
        String paramStr = Util.getSortedParamStr(postMap);
        String sign = Account.getInstance().signContent(paramStr);
        postMap.put(RequestKeys.SIGN, sign);
        return postMap;
    }
    
    /**
     * Returns true only when code is 0 and the body holds a non-empty open_uid and access_token;
     * expires_in is then stored as read. Any parse failure, such as a missing body or a
     * non-numeric expires_in, is caught and yields false, but resultCode keeps whatever was parsed
     * before the failure.
     */
    protected boolean parseAuthResponse(String result) {
        boolean ret = false;
        String openUid = "";
        String accessToken = "";
        long expireDate = 0;
        try {
            JSONObject json = new JSONObject(result);
            resultCode = json.getInt(ResponseKeys.CODE);
            if (resultCode == 0) {
                JSONObject jsonBody = json.getJSONObject(ResponseKeys.BODY);
                openUid = jsonBody.getString(ResponseKeys.OPEN_UID);
                accessToken = jsonBody.getString(ResponseKeys.ACCESS_TOKEN);
                expireDate = jsonBody.getLong(ResponseKeys.EXPIRES_IN);
                if (!TextUtils.isEmpty(openUid) && !TextUtils.isEmpty(accessToken)) {
                    token.setOpenUid(openUid);
                    token.setAccessToken(accessToken);
                    token.setExpiresIn(expireDate);
                    ret = true;
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
}
