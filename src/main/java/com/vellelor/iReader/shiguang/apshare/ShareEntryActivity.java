/*
 * Handles the result of an Alipay share. onCreate passes the launching intent to ShelfHideCallback
 * with this activity as the event handler. onResp turns the returned error code into a toast,
 * tells Share on success, releases the share objects and closes the screen.
 */
package com.vellelor.iReader.shiguang.apshare;

import android.content.Intent;
import android.os.Bundle;

import com.alipay.share.sdk.openapi.BaseReq;
import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.ShelfHideCallback;

//支付宝分享后返回结果处理类
public class ShareEntryActivity extends ActivityBase implements
		IAPAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		try {
			ShelfHideCallback.getInstance().handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		int ressult = 0;
		// Code 0 is success and is also reported to Share, while -2, -4 and -3 choose the cancel,
		// deny and send-fail strings. Any other code shows the unknown-error string.
		switch (resp.errCode) {
		case 0:
			ressult = R.string.errcode_success;
			Share.getInstance().onShareApSuccess();//支付宝分享成功回调
			break;
		case -2:
			ressult = R.string.errcode_cancel;
			break;
		case -4:
			ressult = R.string.errcode_deny;
			break;
		case -3:
			ressult = R.string.errcode_send_fail;
			break;
		default:
			ressult = R.string.errcode_unknown;
			break;
		}
		Share.getInstance().recycle();//整理分享需要用到的对象
		APP.showToast(ressult);
		finish();
	}
}
