package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONObject;

/**
 * The choice of where a card goes. The share SDKs' panel is stood in for by the system's share
 * sheet (Share.shareWeb), which gets the card's texts and its image file.
 */
public class UIShare extends Dialog {

    /** Told which platform the user picked, or that the choice was cancelled. */
    public interface ShareActionListener {
        void onShare(int type);

        void onCancel();
    }

    private final Activity mActivity;
    private ShareActionListener mListener;
    private MessageReqNote mReq;

    public UIShare(Activity activity) {
        super(activity, R.style.DialogYesDimEnabled);
        mActivity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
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
}
