package com.torbedor.iReader.account;

/** How the user signed in; its ordinal is what the login record keeps. */
public enum LoginType {
    Phone,
    Forget
}
