package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListUtil {

    /** An action on a book list needs the network: without one it is refused, saying so. */
    public static boolean isActionBlocked() {
        // A net type of -1 counts as no network. The toast is shown here, so callers only return.
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return true;
        }
        return false;
    }

    /** A web page to share: {title, content, url, image}. */
    public static JSONObject buildShareJson(String title, String content, String url, String image) {
        // The keys are fixed. A null value leaves its key out, as JSONObject.put removes a key on
        // null.
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("content", content);
            json.put("url", url);
            json.put("image", image);
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
