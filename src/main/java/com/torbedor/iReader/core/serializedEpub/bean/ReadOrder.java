package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * The order of a chapter that is not bought: what downloads it (book, chapter, whether it is sold
 * by the chapter, the preview's address), what it costs, an ad for it, and the preview's text.
 */
public class ReadOrder {

    public static class DownloadInfo {
        public int bookId;
        public int chapterId;
        /** Nonzero when sold by the chapter (the preview is fetched again on reload). */
        public int feeUnit;
        /**
         * When feeUnit is nonzero, the preview is fetched from here again on reload.
         */
        public String chapterPreReadUrl;
    }

    public static class ChargingInfo {
        /** In yuan; shown as coins (price × 100). */
        public float price;
        public String discountInfo;
    }

    public static class AdInfo {
        public String mUrl;
        public String mDesc;
    }

    public DownloadInfo downloadInfo;
    public ChargingInfo chargingInfo;
    public AdInfo mAdInfo;
    /** The preview's text, or "fee_preview_load_error" when it couldn't be had. */
    public String mPreReadValue;
}
