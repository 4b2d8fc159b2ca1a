package com.torbedor.iReader.account;

/** An open-platform authorization: its result code, the user's open id, the access token and its lifetime. */
public class AuthToken {
    /**
     * A plain holder with no checks; fields stay null or zero until set.
     */
    private int mCode;
    private String mOpenUid;
    private String mAccessToken;
    /**
     * Kept as the platform gives it; nothing here turns it into an expiry time.
     */
    private long mExpiresIn;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getOpenUid() {
        return mOpenUid;
    }

    public void setOpenUid(String openUid) {
        mOpenUid = openUid;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        mExpiresIn = expiresIn;
    }
}
