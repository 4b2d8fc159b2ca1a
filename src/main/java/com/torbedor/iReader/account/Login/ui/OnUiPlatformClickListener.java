package com.torbedor.iReader.account.Login.ui;

/** The third-party sign-ins that the login page offers. */
public interface OnUiPlatformClickListener {
    enum Platform {
        /**
         * Declaration order gives the ordinals 0 to 2.
         */
        weixin, qq, sina
    }
}
