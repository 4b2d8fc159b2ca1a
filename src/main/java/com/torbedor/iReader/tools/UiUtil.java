/*
 * Small view helpers: placing a paint's text in the vertical middle of a view, and showing or
 * hiding the soft keyboard through InputMethodManager.
 */
package com.torbedor.iReader.tools;

import android.graphics.Paint;
import android.view.View;

public class UiUtil {

    /**
     * The baseline that centres the paint's text vertically in the view.
     */
    public static int getVerticalBaseLineY(View view, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // top is negative, so this puts the middle of the text's extent at half the height: height
        // 100, top -30 and bottom 8 give baseline 61, with the text spanning 31 to 69.
        return (view.getHeight() - fm.bottom - fm.top) / 2;
    }

    // ---- the bookshelf ----

    public static void requestVirtualKeyboard(android.app.Activity activity, android.widget.EditText edit) {
        if (activity != null && edit != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as one the user did not make explicitly.
            imm.showSoftInput(edit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideVirtualKeyboard(android.app.Activity activity, android.widget.EditText edit) {
        if (activity != null && edit != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // Hiding goes through the window the field sits in, found by its window token.
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    // The book-list edit screen.
    public static void hideVirtualKeyboard(android.content.Context context, View view) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Unlike the Activity form, this one also returns quietly when the input method service is
        // missing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
