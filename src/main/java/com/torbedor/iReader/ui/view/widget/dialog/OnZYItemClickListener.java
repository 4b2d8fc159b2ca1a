/*
 * Row click callback carrying a dialog along with the list's click arguments.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

public interface OnZYItemClickListener {
    void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id);
}
