package com.torbedor.iReader.Platform.Share;

/**
 * The share in progress: whoever starts a share sets its listener; the platform's answer comes back
 * through the WeChat and Alipay entry activities, which report its status and success, then recycle it.
 */
public class Share {

    public static final int PLATFORM_WEIXIN = 1;
    public static final int PLATFORM_ALIPAY = 2;

    /** Told how the share in progress ended. */
    public interface ShareListener {
        void onShareStatus(int status);

        void onShareSuccess(int platform);
    }

    private static final Share sInstance = new Share();

    private ShareListener mListener;

    public static Share getInstance() {
        return sInstance;
    }

    public synchronized void setShareListener(ShareListener listener) {
        mListener = listener;
    }

    public synchronized void onShareWxSuccess() {
        if (mListener != null) {
            mListener.onShareSuccess(PLATFORM_WEIXIN);
        }
    }

    public synchronized void onShareApSuccess() {
        if (mListener != null) {
            mListener.onShareSuccess(PLATFORM_ALIPAY);
        }
    }

    public synchronized void setSharedStatus(int status) {
        if (mListener != null) {
            mListener.onShareStatus(status);
        }
    }

    /** Ends the share: its listener is dropped. */
    public synchronized void recycle() {
        mListener = null;
    }

    // The book lists' share.
    /**
     * Shares a web page ({title, content, url, image}) through the system's share sheet, the
     * stand-in for the share SDKs' panel; the listener hears how it ends.
     */
    public void shareWeb(android.app.Activity activity, org.json.JSONObject page, ShareListener listener) {
        setShareListener(listener);
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_SUBJECT, page.optString("title"));
        send.putExtra(android.content.Intent.EXTRA_TEXT, page.optString("title") + "\n" + page.optString("content")
                + "\n" + page.optString("url"));
        activity.startActivity(android.content.Intent.createChooser(send, page.optString("title")));
    }

    // The notes' share: a note goes out as a card.
    /** Shares the note as a card (UIShareCard) for the user to style and send; listener hears how it ends. */
    public void onShare(android.app.Activity activity, ShareEnum type, MessageReqNote note, ShareListener listener) {
        setShareListener(listener);
        if (type == ShareEnum.NOTE) {
            android.os.Bundle args = UIShareCard.createArguments(note.mTitle, note.mBookName, note.mBookId, note.mChapterId, note.mIdea,
                    note.mContent, note.mAuthor, note.mUrl, note.mImageURL, note.mIconPath, 0, note.mNoteType);
            new UIShareCard(activity, 0, null, args, note.mShareType).show();
        }
    }

    // ---- the reader's "share the app" ----

    /** Shares the app (its name and the address to get it) through the system's share sheet. */
    public void shareAPk() {
        android.app.Activity activity = com.torbedor.iReader.app.APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        String name = activity.getString(com.vellelor.iReader.shiguang.R.string.app_name);
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
        send.putExtra(android.content.Intent.EXTRA_TEXT, name + "\n" + com.torbedor.iReader.app.URL.URL_SHARE_APP);
        activity.startActivity(android.content.Intent.createChooser(send, name));
    }
}
