package com.torbedor.iReader.account;

/** How the user signs in; the ordinal is stored in the login record. */
public enum LoginType {
    /**
     * Ordinals are stored, so add new entries only at the end.
     */
    Phone, Forget, Password
}
