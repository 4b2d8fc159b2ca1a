// Stand-in for Alipay's share SDK (com.alipay.share.sdk.openapi), which no registry serves: Alipay's
// answer to a share (0 done, -2 cancelled, -3 not sent, -4 refused), carried in the intent's extras.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class BaseResp {
    static final String KEY_ERR_CODE = "_alipay_share_errcode";
    static final String KEY_ERR_STR = "_alipay_share_errstr";

    public int errCode;
    public String errStr;

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
    }
}
