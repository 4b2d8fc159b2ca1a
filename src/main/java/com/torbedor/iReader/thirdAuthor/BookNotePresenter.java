package com.torbedor.iReader.thirdAuthor;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Holds the app's WeChat API, registered with WeChat under the app's id. */
public class BookNotePresenter {

    /** The id that WeChat's open platform gives this app. */
    public static final String WX_APP_ID = "wx_ireader_shiguang";

    private static IWXAPI sWxApi;

    public static synchronized IWXAPI getWxApi(Context context) {
        if (sWxApi == null) {
            // The application context is held, so no activity is kept alive by the static field.
            sWxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, true);
        }
        // registerApp runs on every call, not only the first.
        sWxApi.registerApp(WX_APP_ID);
        return sWxApi;
    }
}
