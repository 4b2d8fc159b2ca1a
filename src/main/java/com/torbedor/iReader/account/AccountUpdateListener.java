package com.torbedor.iReader.account;

/** Told when the profile is updated from the server. */
public interface AccountUpdateListener {
    /**
     * The nickname key and value that the update carries.
     */
    void onAccountUpdate(String nickKey, String nickValue);
}
