package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.widget.ListView;

/** The list of ideas in the idea popup. */
public class IdeaListView extends ListView {

    /**
     * Only this constructor exists, so the view cannot be inflated from XML.
     */
    public IdeaListView(Context context) {
        super(context);
    }
}
