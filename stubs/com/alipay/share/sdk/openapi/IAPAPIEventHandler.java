// Stand-in for Alipay's share SDK (com.alipay.share.sdk.openapi), which no registry serves: the
// handler of Alipay's requests and answers.
package com.alipay.share.sdk.openapi;

public interface IAPAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
