/*
 * Listens for WeChat's ACTION_REFRESH_WXAPP broadcast and responds by calling
 * BookNotePresenter.getWxApi with the receiver's context. The returned API object is not used
 * here.
 */
package com.vellelor.iReader.shiguang.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.thirdAuthor.BookNotePresenter;
import com.torbedor.iReader.tools.StringUtil;

public class WxRegisterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(!StringUtil.isEmpty(action)&&action.equals("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")){
				BookNotePresenter.getWxApi(context);
			}
		}

}
