/*
 * Serves banner pages to a RecyclerView and maps every adapter position back to a data index by
 * remainder, so each looping copy binds the same items in the same order. Holders come from
 * ShelfBannerHolderFactory by view type. A tap reports the data index, not the adapter position,
 * to the single registered listener.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The banner's pages. Looping, it holds three copies of the data, so the pager can always turn on
 * from the middle copy (BannerPageHelper jumps back into it).
 */
public class BannerPagerAdapter<T extends IMultiData> extends RecyclerView.Adapter<BaseBannerHolder> {
    private static final int COPIES = 3;
    private List<T> datas;
    private boolean loop;
    private BannerClickListener listener;

    /**
     * Replaces the list and the loop mode together and refreshes once; the list is held by
     * reference.
     */
    public void setDatas(List<T> datas, boolean loop) {
        this.datas = datas;
        this.loop = loop;
        notifyDataSetChanged();
    }

    public void setLoop(boolean loop) {
        // Refreshes only on a real change, because the item count changes with the mode.
        if (this.loop != loop) {
            this.loop = loop;
            notifyDataSetChanged();
        }
    }

    public boolean isLoop() {
        return loop;
    }

    public int getRealCount() {
        return datas == null ? 0 : datas.size();
    }

    public void setOnItemClickListener(BannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With 4 items, the pager sees 12 positions when looping and 4 when not.
        return loop ? getRealCount() * COPIES : getRealCount();
    }

    @Override
    public BaseBannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ShelfBannerHolderFactory.createHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseBannerHolder holder, int position) {
        // With 4 items and looping on, position 9 binds index 1, the same item as positions 1 and
        // 5.
        final int index = position % getRealCount();
        holder.bindData(datas.get(index));
        // The click handler is replaced on every bind so it captures the index of the item now
        // shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBannerClick(v, index);
                }
            }
        });
    }
}
