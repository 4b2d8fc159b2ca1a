package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.BookNotePresenter;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The choice of where a card goes: WeChat (its served SDK, which needs the WeChat app), the phone's
 * pictures (the card's image saved there), or the system's share sheet (Share.shareWeb), which
 * stands in for the other share SDKs' panel and gets the card's texts and its image file.
 */
public class UIShare extends Dialog {

    /** Told which platform the user picked, or that the choice was cancelled. */
    public interface ShareActionListener {
        void onShare(int type);

        void onCancel();
    }

    /** The card's image saved to the phone's pictures. */
    public static final int PLATFORM_SAVE = 3;

    private final Activity mActivity;
    private ShareActionListener mListener;
    private MessageReqNote mReq;

    public UIShare(Activity activity) {
        super(activity, R.style.DialogYesDimEnabled);
        mActivity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(row(R.string.share_weixin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(Share.PLATFORM_WEIXIN);
            }
        }));
        root.addView(row(R.string.share_save_image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(PLATFORM_SAVE);
            }
        }));
        root.addView(row(R.string.share_to_system, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(0);
            }
        }));
        root.addView(row(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        }));
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private TextView row(int text, View.OnClickListener click) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        int pad = Util.dipToPixel(getContext(), 14);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(click);
        return view;
    }

    /** The card (shown, or null when drawn off the screen) and the request built from it. */
    public void setShareData(View card, MessageReqNote req) {
        mReq = req;
    }

    public void setOnShareListener(ShareActionListener listener) {
        mListener = listener;
    }

    private void share(int type) {
        dismiss();
        if (mListener != null) {
            mListener.onShare(type);
        }
        if (mReq == null) {
            return;
        }
        if (type == Share.PLATFORM_WEIXIN) {
            shareToWeixin();
            return;
        }
        if (type == PLATFORM_SAVE) {
            saveImage();
            return;
        }
        try {
            JSONObject page = new JSONObject();
            page.put("title", mReq.mBookName == null ? mReq.mTitle : mReq.mBookName);
            page.put("content", mReq.mContent);
            page.put("url", mReq.mUrl);
            page.put("image", mReq.mImageURL);
            Share.getInstance().shareWeb(mActivity, page, new ShareStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The card's image to a WeChat chat; without the WeChat app the SDK can't send, and the user is told. */
    private void shareToWeixin() {
        IWXAPI api = BookNotePresenter.getWxApi(mActivity);
        if (!api.isWXAppInstalled()) {
            Share.getInstance().recycle();
            APP.showToast(R.string.share_weixin_not_installed);
            return;
        }
        WXImageObject image = new WXImageObject();
        image.setImagePath(mReq.mImageURL);
        WXMediaMessage message = new WXMediaMessage(image);
        message.title = mReq.mBookName;
        message.description = mReq.mContent;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /** The card's image copied into the phone's pictures (a folder of the app there), where the gallery apps find it. */
    private void saveImage() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "iReader/share_card_" + System.currentTimeMillis() + ".png");
        Share.getInstance().recycle();
        try {
            if (FILE.copy(new FileInputStream(mReq.mImageURL), file.getAbsolutePath()) <= 0) {
                APP.showToast(R.string.share_save_image_fail);
                return;
            }
        } catch (IOException e) {
            APP.showToast(R.string.share_save_image_fail);
            return;
        }
        MediaScannerConnection.scanFile(mActivity, new String[]{file.getAbsolutePath()}, null, null);
        APP.showToast(mActivity.getString(R.string.share_save_image_done, file.getAbsolutePath()));
    }
}
