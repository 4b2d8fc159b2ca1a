package com.torbedor.iReader.core.fee;

/**
 * A purchase of chapters or of a whole book under way, which the reader finishes when it comes
 * back from the order page: the file being bought, its address and whether it orders on its own.
 * The payment answers unpaid here, so no purchase is left pending.
 */
public class FeeManager {
    private static final FeeManager sInstance = new FeeManager();
    private boolean mPendingFee;
    private boolean mAutoOrder;
    private boolean mEbk3Download;
    private String mDownloadPath;
    private String mDownloadUrl;

    public static FeeManager getInstance() {
        return sInstance;
    }

    public boolean hasPendingFee() {
        return mPendingFee;
    }

    public boolean isAutoOrder() {
        return mAutoOrder;
    }

    public boolean isEbk3Download() {
        return mEbk3Download;
    }

    public String getDownloadPath() {
        return mDownloadPath;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * mFeeUrl is kept, but getFeeUrl still returns null once mPendingFee is false.
     */
    public void clearPendingFee() {
        mPendingFee = false;
        mDownloadPath = null;
        mDownloadUrl = null;
    }

    /**
     * Kept apart from clearPendingFee; resetFee clears both.
     */
    public void clearRetryState() {
        mAutoOrder = false;
        mEbk3Download = false;
    }

    public void resetFee() {
        clearPendingFee();
        clearRetryState();
    }

    /**
     * Same as resetFee.
     */
    public void release() {
        resetFee();
    }

    // ---- the reader's chapters for sale ----

    private String mFeeUrl;

    /** A chapter for sale was asked for: the purchase under way is its file, bought on the order page feeUrl. */
    public void setPendingFee(String feeUrl, String downloadPath) {
        // Replaces any purchase under way. mAutoOrder and mEbk3Download keep their values.
        mPendingFee = true;
        mFeeUrl = feeUrl;
        mDownloadPath = downloadPath;
    }

    /** The order page of the purchase under way, null for none. */
    public String getFeeUrl() {
        return mPendingFee ? mFeeUrl : null;
    }
}
