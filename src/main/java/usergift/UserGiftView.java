/*
 * Fetches the signed-in user's gift and shows it in a dialog over the fragment. requestGift sends
 * an HttpChannel request whose listener runs parse on the reply, loads any picture through
 * VolleyLoader, and hands the gift and bitmap to the caller's callback. The caller then passes
 * them to bindGift, which builds or reuses the dialog and fills it, and then calls show. bindGift
 * must come before show, because show does nothing while no dialog exists. mClosed and mPending
 * are shared by show, showPending and dismiss. mClosed keeps a gift the user closed from coming
 * back, and mPending holds a show until the fragment is visible again.
 */
package usergift;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONObject;

/**
 * The daily gift over the shelf: asks the server for the signed-in user's gift of the day (the ask is
 * recorded under "gift_request_time" + user, so it is made once a day) and shows it in a dialog.
 */
public class UserGiftView {
    /**
     * Supplies the activity the dialog is built on, and the visibility that show checks.
     */
    private final BaseFragment mFragment;
    private Dialog mDialog;
    /**
     * Set by a cancel or by dismiss, and reset only by bindGift. While it is true, show refuses to
     * open the dialog.
     */
    private boolean mClosed;
    /** A gift that came while the shelf was not shown; it shows when the shelf is shown again. */
    private boolean mPending;

    public UserGiftView(BaseFragment fragment) {
        mFragment = fragment;
    }

    /**
     * The user name is read once, when the call is made, so the stored request time is keyed to
     * that user even if the account changes before the reply arrives.
     */
    public void requestGift(final UserGiftCallback callback) {
        final String user = Account.getInstance().getUserName();
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener((handle, eventType, data) -> {
            // Every other event type is ignored, so only a string reply, an error or an error
            // status reaches the callback.
            if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                    && eventType != HttpChannel.EVENT_ERR_STATUS) {
                return;
            }
            if (eventType != HttpChannel.EVENT_STRING) {
                // A failed request records no request time, so it does not count as an ask.
                callback.onGiftLoaded(null, null);
                return;
            }
            // The time is stored before parsing, so a reply that carries no gift, or cannot be
            // parsed, still counts as asked.
            SPHelper.getInstance().setLong("gift_request_time" + user, DATE.getFixedTimeStamp());
            final UserGift gift = parse((String) data);
            // parse fills mImageUrl with optString, which gives an empty string for a missing key,
            // so the isEmpty check covers a reply without an image.
            if (gift == null || gift.mImageUrl == null || gift.mImageUrl.isEmpty()) {
                callback.onGiftLoaded(gift, null);
                return;
            }
            // The cache file is the cover directory plus the MD5 of the URL, so the same picture
            // address always maps to the same file.
            VolleyLoader.getInstance().get(gift.mImageUrl, PATH.getCoverDir() + MD5.getMD5(gift.mImageUrl), new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                    // A picture that fails to load still delivers the gift, with no bitmap.
                    callback.onGiftLoaded(gift, null);
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    callback.onGiftLoaded(gift, response.mBitmap);
                }
            });
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_USER_GIFT + "usr=" + user));
    }

    /** The gift of a reply {"code":0,"body":{"id","title","desc","image"}}; null without one. */
    static UserGift parse(String data) {
        // Any JSON error yields null. A missing "code" reads as -1, so {"body":{...}} with no code
        // gives null, and so does {"code":0,"body":{"id":""}}.
        try {
            JSONObject json = new JSONObject(data);
            JSONObject body = json.optInt("code", -1) == 0 ? json.optJSONObject("body") : null;
            if (body == null || body.optString("id").isEmpty()) {
                return null;
            }
            UserGift gift = new UserGift();
            // optString never returns null for a missing key, so every text field is at least an
            // empty string after parsing.
            gift.mId = body.optString("id");
            gift.mTitle = body.optString("title");
            gift.mDesc = body.optString("desc");
            gift.mImageUrl = body.optString("image");
            return gift;
        } catch (Exception e) {
            return null;
        }
    }

    public void bindGift(UserGift gift, Bitmap bitmap) {
        // Without an activity there is nothing to build a dialog on, and the gift is dropped.
        if (mFragment.getActivity() == null) {
            return;
        }
        // The dialog is built once and reused for later gifts, until dismiss drops it.
        if (mDialog == null) {
            mDialog = new Dialog(mFragment.getActivity());
            mDialog.setContentView(R.layout.user_gift_dialog);
            mDialog.setOnCancelListener(d -> mClosed = true);
            mDialog.findViewById(R.id.user_gift_close).setOnClickListener(v -> dismiss());
        }
        // Cleared so a newly bound gift can be shown even after the user closed the last one.
        mClosed = false;
        ((TextView) mDialog.findViewById(R.id.user_gift_title)).setText(gift.mTitle);
        ((TextView) mDialog.findViewById(R.id.user_gift_desc)).setText(gift.mDesc);
        ImageView image = (ImageView) mDialog.findViewById(R.id.user_gift_image);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        // The dialog is reused, so hiding the image when there is no bitmap keeps the last gift's
        // picture from showing.
        image.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // A missing dialog, one that is already up, or a gift the user closed all block showing.
        if (mDialog == null || mDialog.isShowing() || mClosed) {
            return;
        }
        // Recomputed on every call. A visible fragment clears it, so a later showPending does
        // nothing.
        mPending = !mFragment.isVisible();
        // The dialog opens only while the activity exists and is not finishing.
        if (!mPending && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
            mDialog.show();
        }
    }

    /** Shows the gift that came while the shelf was hidden. */
    public void showPending() {
        // show computes mPending again, so if the shelf is still hidden the gift stays pending.
        if (mPending) {
            show();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // The next gift gets a dialog of its own: this one's window may still be going.
            mDialog = null;
        }
        // Set even when nothing was showing, so a later show stays blocked until the next
        // bindGift.
        mClosed = true;
    }
}
