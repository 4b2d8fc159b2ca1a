package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * The app's notification settings, where the update reminder's permission is given: the system's
 * page for this app; the reader checks the permission again when it comes back.
 */
public class ActivityMySetting extends ActivityBase {
    private static final int SYSTEM_SETTINGS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        // Some devices may have no activity for the details intent. The screen then closes at once
        // with no result set, which the caller receives as RESULT_CANCELED.
        try {
            startActivityForResult(intent, SYSTEM_SETTINGS);
        } catch (RuntimeException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system page gives back no useful result, so the permission itself is read again
        // here.
        setResult(com.torbedor.iReader.thirdplatform.push.PushHelper.isNotificationEnabled() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
