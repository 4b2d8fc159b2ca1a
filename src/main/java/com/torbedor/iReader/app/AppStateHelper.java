package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

/** Opens the screen that a start leads to. */
public class AppStateHelper {

    /** Starts target from activity; without a target the main screen opens. */
    public static void openTarget(Activity activity, Intent target) {
        if (activity == null) {
            return;
        }
        Intent intent = target;
        if (intent == null || (intent.getComponent() == null && intent.getAction() == null)) {
            intent = new Intent(activity, ActivityBookShelf.class);
            if (target != null) {
                intent.putExtras(target);
            }
        }
        activity.startActivity(intent);
    }
}
