/*
 * Fetches the current user's account info over HTTP and extracts body.userInfo.vipInfo as
 * PrivilegeData. The result is delivered to a ResultCallback through a runnable posted on
 * APP.getCurrHandler(). A loading flag drops new requests while one is in flight. It is cleared
 * before each success or error notification is posted.
 */
package privilege;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivilegeRequest {
    /**
     * Set when a request starts and cleared only in notifyError or notifySuccess.
     */
    private boolean loading;
    private ResultCallback<PrivilegeData> listener;
    
    public PrivilegeRequest(ResultCallback<PrivilegeData> mListener) {
        this.listener = mListener;
    }
    
    public void requestPrivilege() {
        if (!loading) {
            loading = true;
            Map<String, String> requestParams = new HashMap<>();
            // The user name plus the common account parameters are turned into a sorted parameter
            // string appended to URL_MINE_INFO.
            requestParams.put("usr", Account.getInstance().getUserName());
            AccountRequestBase.appendCommonParams(requestParams);
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientHandle httpClient, int eventType, Object data) {
                    switch (eventType) {
                        case HttpChannel.EVENT_ERROR:
                            notifyError(-1, APP.getString(R.string.tip_internet_error));
                            break;
                        case HttpChannel.EVENT_STRING:
                            // A null payload is reported as a network error. A payload that fails
                            // to parse still reaches notifySuccess with null, which the
                            // repository's handleData ignores.
                            if (data != null) {
                                PrivilegeData privilegeData = parseResponse((String) data);
                                notifySuccess(privilegeData);
                            } else {
                                notifyError(-1, APP.getString(R.string.tip_internet_error));
                            }
                            break;
                    }
                }
            });
            String url = URL.URL_MINE_INFO + Util.getSortedParamStr(requestParams);
            url = URL.appendURLParam(url);
            httpChannel.getUrlString(url, 2, 1);
        }
    }
    
    /**
     * Returns null unless the code is 0 and body.userInfo exists. A missing vipInfo also gives
     * null via fromJson. Parse exceptions are reported to CrashHandler.
     */
    private PrivilegeData parseResponse(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                JSONObject body = jsonObject.optJSONObject("body");
                if (body != null) {
                    JSONObject userInfo = body.optJSONObject("userInfo");
                    if (userInfo != null) {
                        JSONObject vipInfo = userInfo.optJSONObject("vipInfo");
                        return PrivilegeData.fromJson(vipInfo);
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash("PRIVILEGE_CRASH", e);
        }
        return null;
    }
    
    private void notifyError(int code, String msg) {
        loading = false;
        // The listener is called through the handler rather than directly, so it runs on that
        // handler's thread and not on the HTTP event thread.
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }
    
    private void notifySuccess(PrivilegeData data) {
        loading = false;
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }
        });
    }
}
