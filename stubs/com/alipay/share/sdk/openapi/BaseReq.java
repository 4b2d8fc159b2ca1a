// Stand-in for Alipay's share SDK (com.alipay.share.sdk.openapi), which no registry serves: a request
// from Alipay to the app. Only what the app's code uses.
package com.alipay.share.sdk.openapi;

public class BaseReq {
}
