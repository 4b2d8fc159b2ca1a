package com.torbedor.iReader.Platform.Share;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BitmapUtil;

/** The share's names for the tracking, and the request built from a drawn card. */
public class ShareUtil {

    public static String getPosReading() {
        return "reading";
    }

    public static String getPosCloudnote() {
        return "cloudnote";
    }

    public static String getTypeNote() {
        return "note";
    }

    /** The tracking name of a platform of UIShare. */
    public static String getShareType(int type) {
        switch (type) {
            case Share.PLATFORM_WEIXIN:
                return "weixin";
            case Share.PLATFORM_ALIPAY:
                return "alipay";
            default:
                return "system";
        }
    }

    /** The card's view is drawn into an image file; the request carries the card's texts and that file. */
    public static MessageReqNote getReqFromBundle(View card, Bundle args) {
        MessageReqNote req = new MessageReqNote(args.getString(UIShareCard.TITLE_KEY), args.getString(UIShareCard.DIGEST_KEY),
                args.getString(UIShareCard.IDEA_KEY), getPosReading(), getTypeNote(), args.getString(UIShareCard.BOOK_URL_KEY));
        req.mBookName = args.getString(UIShareCard.BOOK_NAME_KEY);
        req.mBookId = args.getString(UIShareCard.BOOK_ID_KEY);
        req.mAuthor = args.getString(UIShareCard.AUTHOR_KEY);
        int width = card.getResources().getDisplayMetrics().widthPixels;
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
        req.mImageURL = PATH.getCacheDir() + "share_card_" + System.currentTimeMillis() + ".png";
        BitmapUtil.saveBitmap(BitmapUtil.captureView(card), req.mImageURL);
        return req;
    }
}
