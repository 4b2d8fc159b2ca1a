package com.torbedor.iReader.account;

import android.os.Bundle;

/** The result of a UserInfoRequest: the profile, or errno and errmsg. */
public interface UserInfoCallback {
    /**
     * Called as the request starts, before onFinish.
     */
    void onStart();

    void onFinish(boolean success, Bundle result);
}
