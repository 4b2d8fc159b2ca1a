package com.torbedor.iReader.tools;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Measures lists that are laid out by hand. */
public class ListViewUtil {

    /** The height of the list's first maxItems rows (and its dividers) at that width. */
    public static int measureListHeight(ListView listView, ListAdapter adapter, int maxItems, int width) {
        if (adapter == null) {
            return 0;
        }
        // Rows beyond the adapter's count are never measured, and a maxItems of 0 or less gives 0.
        int count = Math.min(maxItems, adapter.getCount());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < count; i++) {
            // No convert view is passed, so every row is built anew. The cost grows with count.
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, heightSpec);
            height += row.getMeasuredHeight();
        }
        // Dividers fall only between rows: three 40 px rows with a 2 px divider give 124.
        return height + Math.max(0, count - 1) * listView.getDividerHeight();
    }
}
