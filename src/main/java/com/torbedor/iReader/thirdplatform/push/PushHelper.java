package com.torbedor.iReader.thirdplatform.push;

import android.support.v4.app.NotificationManagerCompat;

import com.torbedor.iReader.app.APP;

/** Whether the app may show notifications (the serial books' update reminders need it). */
public class PushHelper {

    public static boolean isNotificationEnabled() {
        // Reflects the app-level notification switch and is read fresh on every call.
        return NotificationManagerCompat.from(APP.getAppContext()).areNotificationsEnabled();
    }
}
