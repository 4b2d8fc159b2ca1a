package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A banner page's holder: finds its views once, then binds each item it shows. */
public abstract class BaseBannerHolder<T> extends RecyclerView.ViewHolder {
    public BaseBannerHolder(View itemView) {
        super(itemView);
        // This runs before the subclass's field initializers, so a field set in bindViews must
        // have none, or the initializer overwrites it.
        bindViews(itemView);
    }

    protected abstract void bindViews(View itemView);

    public abstract void bindData(T data);
}
