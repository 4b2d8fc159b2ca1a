package com.torbedor.iReader.ui.view.widget;

/** Small UI helpers. */
public class WidgetHelper {

    /** Shows a short message to the user. */
    public static void showMessage(String msg) {
        // Empty or null messages show nothing; calls from any thread are handled by Toaster.
        Toaster.show(msg);
    }
}
