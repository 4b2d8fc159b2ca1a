package com.torbedor.iReader.tools;

import android.graphics.Paint;
import android.view.View;

public class UiUtil {

    /**
     * The baseline that centres the paint's text vertically in the view.
     */
    public static int getVerticalBaseLineY(View view, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return (view.getHeight() - fm.bottom - fm.top) / 2;
    }

    // The book-list edit screen (issue 18).
    public static void hideVirtualKeyboard(android.content.Context context, View view) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
