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
}
