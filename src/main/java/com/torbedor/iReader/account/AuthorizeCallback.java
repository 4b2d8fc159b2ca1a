package com.torbedor.iReader.account;

/** A QR login's status: 1 authorized, 2 network error, 3 bad reply. */
public interface AuthorizeCallback {
    /**
     * Only 1 means the login went through; 2 and 3 are failures.
     */
    void onStatus(int status);
}
