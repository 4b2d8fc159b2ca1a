package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.business.IReadWidget;

/**
 * The app's side of the business module (reading pendants and other widgets over the reader). Its
 * plug-in isn't installed here, so there is no widget.
 */
public class BusinessProxy {

    /** The widget for the reader's frame; null without the business plug-in. */
    public IReadWidget getReadWidget(Activity activity, ViewGroup frame) {
        // Always null, so callers must run the reader without a widget.
        return null;
    }
}
