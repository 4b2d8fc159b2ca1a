/*
 * Obtains an auth code for an app id by posting a signed request and blocking the calling thread
 * until a reply or a network error arrives. fetchAuthCode builds a TreeMap of user name, session
 * id, timestamp and app id, signs its sorted parameter string, and posts it. The channel listener
 * parses the reply into the authCode field and then calls signalDone, which sets done and wakes
 * the waiter on lock. When the request fails or the server code is nonzero, authCode keeps its
 * previous value, which is initially null.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class AuthCodeFetcher {

    NetChannel channel;
    String authCode;
    int resultCode;
    AuthCodeCallback listener;
    boolean done;

    /**
     * Guards done; the waiter checks done under this monitor, so a reply that arrives before
     * wait() is not missed.
     */
    Object lock = new Object();

    /**
     * Blocks with no timeout; the wait ends only through signalDone or an interrupt, after which
     * authCode is returned as it stands.
     */
    public String fetchAuthCode(final String appId, final String packageName, final String packageHash) {
        final Map<String, String> postData = buildSignedParams(appId);

        final ChannelListener channelListener = new ChannelListener() {
            @Override
            public void onChannelEvent(int evType, Object arg) {
                switch (evType) {
                    // response received
                    case HttpChannel.EVENT_STRING:
                        parseAuthCode((String) arg);
                        signalDone();
                        break;

                    // network error
                    case HttpChannel.EVENT_ERROR:
                        signalDone();
                        break;
                }
            }
        };

        NetChannel channel = new NetChannel(channelListener);

        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE), postData);
        synchronized (lock) { //一直阻塞，直到收到后台返回的验证码
            // done is checked first because the listener may already have signalled before this
            // thread reaches the lock. done is never reset, so a second call on the same instance
            // returns without waiting.
            if (!done) {
                try {
                    // This is a single wait, not a loop; an interrupt is printed and the method
                    // returns whatever authCode holds.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return authCode;
    }

    private void signalDone() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }

    protected Map<String, String> buildSignedParams(String appId) {
        // A TreeMap keeps keys in sorted order, giving a fixed order for the string that is
        // signed.
        SortedMap<String, String> postMap = new TreeMap<String, String>();

        postMap.put(AuthParamKeys.userName, Account.getInstance().getUserName());
        postMap.put(AuthParamKeys.sessionId, Account.getInstance().getSessionId());
        postMap.put(AuthParamKeys.timestamp, String.valueOf(System.currentTimeMillis()));
        postMap.put(AuthParamKeys.appId, appId);

        String paramStr = Util.getSortedParamStr(postMap);
        String sign = Account.getInstance().signContent(paramStr);
        // The sign entry is added only after signing, so it is sent but is not part of the signed
        // string.
        postMap.put(AuthParamKeys.sign, sign);

        return postMap;
    }

    protected boolean parseAuthCode(String str) {
        boolean ret = false;
        try {
            JSONObject json = new JSONObject(str);
            // getInt throws if code is missing, and the catch then leaves resultCode and authCode
            // as they were and returns false.
            resultCode = json.getInt(AuthResponseKeys.code);
            // Only code 0 reads body.auth_code; any other code leaves authCode untouched.
            if (resultCode == 0) {
                JSONObject body = json.getJSONObject(AuthResponseKeys.body);
                authCode = body.getString(AuthResponseKeys.authCode);
                ret = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    class AuthResponseKeys {
        static final String code = "code";
        static final String msg = "msg";
        static final String body = "body";
        static final String authCode = "auth_code";
    }

    class AuthParamKeys {
        static final String appId = "app_id";
        static final String userName = "user_name";
        static final String sessionId = "session_id";
        static final String timestamp = "timestamp";
        static final String packageName = "package_name";
        static final String packageHash = "package_hash";
        static final String sign = "sign";
    }
}
