package com.torbedor.iReader.account;

/** Which entry opened the login page (the intent's "LauncherBy" extra). */
public enum LauncherByType {
    /**
     * The only entry, with ordinal 0.
     */
    Person
}
