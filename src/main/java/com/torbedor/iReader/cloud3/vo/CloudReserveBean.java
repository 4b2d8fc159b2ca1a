package com.torbedor.iReader.cloud3.vo;

import java.util.List;

/** The user's reservations (books not yet on sale) with the server's tip line above them. */
public class CloudReserveBean {
    public String mTipMessage;
    public List<CloudReserveItem> mBookList;

    public static class CloudReserveItem extends CloudAlbumItem {
        /** True once the book is on sale (已上架). */
        public boolean mOnSale;
        public String mPurchaseTip;
        /**
         * When non-empty, mPurchaseLabel replaces the on sale or off sale text of the status
         * button; mPurchaseTip is shown as the label.
         */
        public String mPurchaseLabel;
    }
}
