/*
 * Inflates a layout by id without a parent, so its root's layout attributes are ignored.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ViewInflater {
    public static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
