package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/**
 * One style of a share card: the user (or a comment's stars), the idea, the excerpt, the book and
 * its QR code. Style 2 lies on the blurred cover.
 */
public class SharePageView extends FrameLayout implements BlurTarget {

    private static final int[] STYLE_COLORS = {0xfffcfcfc, 0xfff6efe0, 0xff4a4a4a, 0xffe6efe6};
    private static final int NIGHT_COLOR = 0xff2b2b2b;

    public View userInfoLayout;
    public TextView digestView;
    public View ideaLayout;
    private View mCard;

    public SharePageView(Context context) {
        super(context);
        // Attached to this view, so the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.share_page, this, true);
        mCard = findViewById(R.id.share_book_scroll_layout);
        userInfoLayout = findViewById(R.id.id_user_info_layout);
        digestView = (TextView) findViewById(R.id.id_book_digest);
        ideaLayout = findViewById(R.id.id_idea_layout);
    }

    /** isShare: drawn off the screen for the shared image; pos: the style. */
    public void setup(boolean isShare, boolean isComment, boolean isNight, int pos) {
        // A negative pos gives a negative index and throws here. Night overrides every style.
        int color = isNight ? NIGHT_COLOR : STYLE_COLORS[pos % STYLE_COLORS.length];
        mCard.setBackgroundColor(color);
        // White text on the night color and on style 2, whose background is dark (0xff4a4a4a) or
        // the blurred cover.
        int text = (isNight || pos == 2) ? Color.WHITE : 0xff333333;
        int[] ids = {R.id.id_user_name, R.id.id_share_time, R.id.id_book_idea, R.id.id_book_digest, R.id.id_book_name, R.id.id_book_author};
        for (int id : ids) {
            ((TextView) findViewById(id)).setTextColor(text);
        }
        findViewById(R.id.id_share_comment).setVisibility(isComment ? VISIBLE : GONE);
    }

    public BlurTarget getBlurTarget() {
        return this;
    }

    @Override
    public void setBlurBitmap(Bitmap bitmap) {
        // Replaces the color that setup set. Calling setup afterwards paints over the blur, so
        // setup goes first.
        mCard.setBackground(new BitmapDrawable(getResources(), bitmap));
    }
}
