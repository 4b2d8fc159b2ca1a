package com.torbedor.iReader.account.Login.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;

/**
 * The login page as an activity (the shelf's account entry starts it): the login fragment in its
 * cover fragments, with the intent's extras as its arguments. It ends with the fragment; a
 * sign-in sets RESULT_OK.
 */
public class LoginActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so a recreated activity does not open the page again; if the page
        // cannot be opened, this empty activity ends.
        if (savedInstanceState == null
                && !PluginRely.startActivityOrFragment(this, PluginLauncher.getPageUrl("LoginFragment"), getIntent().getExtras())) {
            finish();
        }
    }
}
