/*
 * Receives the old and new passwords typed into the change-password form.
 */
package com.torbedor.iReader.account.Login.ui;

public interface ChangePwdListener {
    void onChangePwd(String oldPwd, String newPwd);
}
