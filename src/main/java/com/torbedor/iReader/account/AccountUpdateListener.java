package com.torbedor.iReader.account;

/** Told when the account's profile was updated from the server. */
public interface AccountUpdateListener {
    void onAccountUpdate(String nickKey, String nickValue);
}
