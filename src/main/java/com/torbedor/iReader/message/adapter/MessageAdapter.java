/*
 * Wraps an inner adapter, adding one header row before its rows when a header view is set and one
 * footer row after them when a footer view is set. Header and footer get the view types -1 and -2,
 * get holders built around their stored views and are never bound. Every other position goes to
 * the inner adapter, shifted down by the header count.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/** A message list's adapter: an optional header row, the inner adapter's rows, then the footer row. */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The inner adapter's own view types must differ from -1 and -2, or its rows would be taken
     * for the header or footer.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;

    private final MessageAdapterFactory mInner;
    private View mHeaderView;
    private View mFooterView;

    public MessageAdapter(MessageAdapterFactory inner) {
        mInner = inner;
    }

    public MessageAdapterFactory getInnerAdapter() {
        return mInner;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Keeps a single header, replacing any earlier one; no change is signalled to the RecyclerView
     * here.
     */
    public void addHeaderView(View view) {
        mHeaderView = view;
    }

    public void addFooterView(View view) {
        mFooterView = view;
    }

    private int headerCount() {
        return mHeaderView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return headerCount() + mInner.getItemCount() + (mFooterView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        // Example: with a header, a footer and 3 inner rows, position 0 is the header, 1 to 3 are
        // inner rows 0 to 2, and 4 is the footer.
        if (position - headerCount() >= mInner.getItemCount()) {
            return TYPE_FOOTER;
        }
        return mInner.getItemViewType(position - headerCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the
            // stored view.
            return new RecyclerView.ViewHolder(viewType == TYPE_HEADER ? mHeaderView : mFooterView) {
            };
        }
        return mInner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type != TYPE_HEADER && type != TYPE_FOOTER) {
            // Only inner rows are bound, at the same shifted index that getItemViewType used.
            mInner.onBindViewHolder(holder, position - headerCount());
        }
    }
}
