/*
 * Adapts a list of drawables to fixed-size ImageViews built in code, one per preview, with a
 * single view type. The adapter keeps the caller's list reference, and getItemCount reads its size
 * on each call.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.iReader.tools.Util;

import java.util.List;

/** The skin's previews, one image each, 3:5 and most of the screen's width. */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {

    private final Context mContext;
    private final List<Drawable> mDrawables;

    public GalleryAdapter(Context context, List<Drawable> drawables) {
        mContext = context;
        mDrawables = drawables;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Width is three fifths of the parent's, or 200dp before the parent has a width: a 1080px
        // parent gives 648px.
        int width = parent.getWidth() > 0 ? parent.getWidth() * 3 / 5 : Util.dipToPixel(mContext, 200);
        // Height is five thirds of the width, so a 648px width gives 1080px of height.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, width * 5 / 3);
        int margin = Util.dipToPixel(mContext, 10);
        // A 10dp margin on every side spaces the previews apart.
        lp.setMargins(margin, margin, margin, margin);
        image.setLayoutParams(lp);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((ImageView) holder.itemView).setImageDrawable(mDrawables.get(position));
    }

    @Override
    public int getItemCount() {
        return mDrawables.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView itemView) {
            super(itemView);
        }
    }
}
