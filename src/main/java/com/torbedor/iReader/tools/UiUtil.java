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
}
