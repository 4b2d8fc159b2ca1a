package com.torbedor.iReader.thirdAuthor;

import android.app.Activity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torbedor.iReader.account.BindingCallback;
import com.torbedor.iReader.account.PlatformLogin;

import thirdsdk.PlatformSignIn;

/**
 * Third-party sign-in: asks the platform for the user's approval (WeChat through its app, whose answer
 * comes back through WXEntryActivity; QQ and Weibo through their sign-in), then logs in with it
 * through PlatformLogin. WeChat answers with an auth code (auth mode 0); the others with the user's
 * uid and token (auth mode 1).
 */
public class ThirdAuthorManager {

    public static final int AUTH_MODE_CODE = 0;
    public static final int AUTH_MODE_TOKEN = 1;

    /**
     * Only the latest login's callback is kept. WeChat's answer arrives later through another
     * screen, so the callback must be static.
     */
    private static BindingCallback sCallback;

    public static void login(Activity activity, final String platform, BindingCallback callback) {
        sCallback = callback;
        if ("weixin".equals(platform)) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The current time as state, so each request carries a different value.
            req.state = String.valueOf(System.currentTimeMillis());
            BookNotePresenter.getWxApi(activity).sendReq(req);
        } else {
            PlatformSignIn.authorize(activity, platform, new PlatformSignIn.Listener() {
                @Override
                public void onComplete(String uid, String token, String expiresIn) {
                    loginByPlatform(platform, AUTH_MODE_TOKEN, uid, token, expiresIn);
                }

                @Override
                public void onCancel() {
                    if (sCallback != null) {
                        sCallback.onBindingCancel();
                    }
                }
            });
        }
    }

    /** WeChat's answer to the sign-in; false when the answer is not a sign-in's (a share's). */
    public static boolean handleResp(BaseResp resp) {
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            return false;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        if (auth.errCode == BaseResp.ErrCode.ERR_OK) {
            // WeChat gives only a code, passed as both uid and token with expiry "0". Mode 0 marks
            // it as a code.
            loginByPlatform("weixin", AUTH_MODE_CODE, auth.code, auth.code, "0");
        } else if (sCallback != null) {
            sCallback.onBindingCancel();
        }
        return true;
    }

    private static void loginByPlatform(String platform, int authMode, String uid, String token, String expiresIn) {
        PlatformLogin login = new PlatformLogin();
        login.setCallback(sCallback);
        login.loginByPlatform(platform, authMode, uid, token, expiresIn);
    }
}
