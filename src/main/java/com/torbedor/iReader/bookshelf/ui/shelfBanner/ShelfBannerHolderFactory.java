/*
 * Creates banner view holders for the shelf: every view type, case 0 and default alike, inflates
 * `item_shelf_banner_layout` into a `ShelfBannerHolder`.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;

public class ShelfBannerHolderFactory {
    public static BaseBannerHolder createHolder(ViewGroup parent, int viewType) {
        BaseBannerHolder<ShelfBanner> holder;
        switch (viewType) {
            case 0:
            default:
                holder = inflateHolder(parent);
                break;
        }
        return holder;
    }

    private static BaseBannerHolder<ShelfBanner> inflateHolder(ViewGroup parent) {
        // `attachToRoot` is false because the `RecyclerView` adds the view itself; passing the
        // parent still supplies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shelf_banner_layout, parent, false);
        return new ShelfBannerHolder(view);
    }
}
