/*
 * Receives callbacks from the WeChat SDK. Each launching or re-delivered intent goes to the IWXAPI
 * from BookNotePresenter, with this activity as the event handler. Responses first go to
 * ThirdAuthorManager, and any it does not claim are treated as share results. "Show message"
 * requests may carry a file, which is renamed inside its own folder and opened through
 * WelcomeActivity. Every path ends by finishing this activity, so it is never left open.
 */
package com.vellelor.iReader.shiguang.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.BookNotePresenter;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;

public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler {

	// IWXAPI 是第三方app和微信通信的openapi接口
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IWXAPI api = BookNotePresenter.getWxApi(getApplicationContext());
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes getIntent return it, so the SDK parses the latest request
		// and not the one that first created the activity.
		setIntent(intent);
		final IWXAPI api = BookNotePresenter.getWxApi(getApplicationContext());
		api.handleIntent(getIntent(), this);
	}

	/**
	 * 微信发送请求到第三方应用时，会回调到该方法
	 * 
	 * @param req
	 *            微信发来的请求，通过getType()获取请求的类型
	 */

	@Override
	public void onReq(BaseReq req) {
		// Type 3 only opens the welcome screen. Type 4 is cast to ShowMessageFromWX.Req so its
		// attached file can be opened, and every other type is ignored.
		switch (req.getType()) {
		case 3:
			launchWelcome();
			break;
		case 4:
			handleShowMessage((ShowMessageFromWX.Req)req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// A true result means the response was a login/authorization reply that ThirdAuthorManager
		// has already handled. Share state and toasts are then skipped, but the activity still
		// finishes.
		if (ThirdAuthorManager.handleResp(resp)) {
			// 微信分享 认证
		} else {
			String toastString = null;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				toastString = APP.getString(R.string.share_success);
				Share.getInstance().onShareWxSuccess();//微信分享成功回调
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				toastString = APP.getString(R.string.user_cancel);
				break;
			default:
				toastString = APP.getString(R.string.share_fail);
				break;
			}
			//添加分享状态
			 Share.getInstance().setSharedStatus(resp.errCode);
			Share.getInstance().recycle();//整理分享需要用到的对象
			
			APP.showToast(toastString);
		}
		finish();
	}

	private void launchWelcome() {
		Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
		startActivity(intent);	
		finish();
	}

	private void handleShowMessage(ShowMessageFromWX.Req showReq) {
		try {
			WXMediaMessage wxMsg = showReq.message;
			WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
			String nativePath = obj.extInfo;
			// The file is used only when filePath and extInfo are both set and the folder plus
			// extInfo resolves inside that folder. This stops an extInfo such as "../x" from
			// pointing anywhere else.
			if (!TextUtils.isEmpty(obj.filePath) && !TextUtils.isEmpty(nativePath)
					&& isInsideFolder(FILE.getPath(obj.filePath), FILE.getPath(obj.filePath) + nativePath)) {
				File file = new File(obj.filePath);
				if (file != null && file.exists()) {
					String needName = FILE.getPath(obj.filePath) + nativePath;
					// A rename happens only when the file is not already at the wanted name.
					// Either way, the existence check below decides whether a Uri is sent.
					if (!obj.filePath.equals(needName)) {
						File newfile = new File(needName);
						file.renameTo(newfile);
					}
					File nativeFile = new File(needName);
					if (nativeFile != null && nativeFile.exists()) {
						Intent intent = new Intent(WXEntryActivity.this,
								WelcomeActivity.class);
						// CLEAR_TOP with the file Uri as data hands the file to WelcomeActivity.
						// Without a file, WelcomeActivity is started plain.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Uri uri = Uri.fromFile(nativeFile);
						intent.setData(uri);
						startActivity(intent);						
					} else {
						Intent intent = new Intent(WXEntryActivity.this,
								WelcomeActivity.class);
						startActivity(intent);
					}
				} else {
					String needName = FILE.getPath(obj.filePath) + nativePath;
					File nativeFile = new File(needName);
					if (nativeFile != null && nativeFile.exists()) {
						Intent intent = new Intent(WXEntryActivity.this,
								WelcomeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Uri uri = Uri.fromFile(nativeFile);
						intent.setData(uri);
						startActivity(intent);
					} else {
						Intent intent = new Intent(WXEntryActivity.this,
								WelcomeActivity.class);
						startActivity(intent);
					}
				}
			} else {
				Intent intent = new Intent(WXEntryActivity.this,
						WelcomeActivity.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs after any exception, for example a failed cast of mediaObject, so the
			// activity always closes.
			finish();
		}
	}

	/**
	 * Both paths are made canonical, which resolves ".." and links, and the target must start with
	 * the folder path. For example, "/data/books/../x" becomes "/data/x" and is rejected.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/books2/a" from matching the
			// folder "/data/books".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
