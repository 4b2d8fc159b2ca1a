package com.torbedor.iReader.thirdAuthor;

import android.content.Intent;

import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;

/** Alipay's answer to a share: reads it from the intent that Alipay sends back and hands it on. */
public class ShelfHideCallback {

    private static final ShelfHideCallback sInstance = new ShelfHideCallback();

    public static ShelfHideCallback getInstance() {
        return sInstance;
    }

    public void handleIntent(Intent intent, IAPAPIEventHandler handler) {
        // An intent without extras carries no answer, and the handler is then not called.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        BaseResp resp = new BaseResp();
        resp.fromBundle(intent.getExtras());
        handler.onResp(resp);
    }
}
