/*
 * The adapter keeps its own list of items, so changes to a caller's list show only after setItems.
 * getView reuses a given row view, takes the title and detail text from the subclass, and marks
 * the row selected when isCurrent says so. An empty or null detail hides the detail line.
 */
package catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;
import java.util.List;

/** A tab's rows of the catalogue window: a title and a detail line for each item. */
abstract class CatalogAdapter<T> extends BaseAdapter {
    protected final Context mContext;
    /**
     * Filled by copying the given list's elements, never by holding the caller's list.
     */
    protected final ArrayList<T> mItems = new ArrayList<>();

    CatalogAdapter(Context context, List<T> items) {
        mContext = context;
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void setItems(List<T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when a row above it is removed.
        return position;
    }

    abstract CharSequence title(T item);

    abstract CharSequence detail(T item);

    boolean isCurrent(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.read_catalog_item, parent, false);
        }
        T item = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.read_catalog_title);
        title.setText(title(item));
        // The base isCurrent returns false, so no row is selected unless a subclass overrides it.
        title.setSelected(isCurrent(position));
        CharSequence d = detail(item);
        TextView detail = (TextView) convertView.findViewById(R.id.read_catalog_detail);
        detail.setText(d);
        // GONE rather than INVISIBLE, so a row without a detail line takes no space for it.
        detail.setVisibility(d == null || d.length() == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
