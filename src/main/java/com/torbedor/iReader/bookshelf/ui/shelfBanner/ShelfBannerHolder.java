/*
 * Binds one `ShelfBanner` item into the banner page layout. `bindViews` looks up the cover, name,
 * two tag views and description. `bindData` then fills them, showing up to two non-empty tags,
 * each on a rounded background in its own colour.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.ui.view.SimpleBookCoverView;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;
import com.torbedor.iReader.tools.Util;

public class ShelfBannerHolder extends BaseBannerHolder<ShelfBanner> {
    private SimpleBookCoverView coverView;
    private TextView nameView;
    private TextView tag1View, tag2View;
    private TextView descView;

    private final int viewType = 2;

    public ShelfBannerHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void bindViews(View itemView) {
        coverView = itemView.findViewById(R.id.Id_book_cover_banner);
        nameView = itemView.findViewById(R.id.Id_name_banner);
        tag1View = itemView.findViewById(R.id.Id_tag1);
        tag2View = itemView.findViewById(R.id.Id_tag2);
        descView = itemView.findViewById(R.id.Id_desc_banner);
    }

    @Override
    public void bindData(ShelfBanner data) {
        if (data == null) {
            return;
        }
        Util.setCover(coverView, data.mCoverUrl);
        nameView.setText(data.mBookName);
        descView.setText(data.mBookDesc);
        // Both tags are hidden before filling, so a reused holder shows no tags left over from the
        // item it showed before.
        tag1View.setVisibility(View.GONE);
        tag2View.setVisibility(View.GONE);

        // The tag border width is the smaller of the `shape_normal_stroke_width` dimension and 1dp
        // in pixels.
        int strokeSize = Math.min(APP.getResources().getDimensionPixelSize(R.dimen.shape_normal_stroke_width), Util.dipToPixel(APP.getResources(), 1));
        if (data.mTags != null && data.mTags.size() > 0) {
            // At most two tags are used, and tag i always goes to tag view i. An empty first tag
            // therefore leaves `tag1View` hidden while a second tag still shows in `tag2View`.
            int size = data.mTags.size() > 2 ? 2 : data.mTags.size();
            for (int i = 0; i < size; i++) {
                if (TextUtils.isEmpty(data.mTags.get(i))) {
                    continue;
                }
                switch (i) {
                    case 0:
                        tag1View.setVisibility(View.VISIBLE);
                        tag1View.setText(data.mTags.get(0));
                        // The two tag backgrounds differ only in the first colour passed to
                        // `Util.getShapeRoundBg`: `color_F6897A` here and `color_79BDF6` for the
                        // second tag.
                        tag1View.setBackgroundDrawable(Util.getShapeRoundBg(strokeSize,
                                APP.getResources().getColor(R.color.color_F6897A),
                                APP.getResources().getDimensionPixelSize(R.dimen.round_corner_radius_2),
                                APP.getResources().getColor(R.color.white)));
                        break;
                    case 1:
                        tag2View.setVisibility(View.VISIBLE);
                        tag2View.setText(data.mTags.get(1));
                        tag2View.setBackgroundDrawable(Util.getShapeRoundBg(strokeSize,
                                APP.getResources().getColor(R.color.color_79BDF6),
                                APP.getResources().getDimensionPixelSize(R.dimen.round_corner_radius_2),
                                APP.getResources().getColor(R.color.white)));
                        break;
                }
            }
        }
    }
}
