package com.torbedor.iReader.core.download;

import java.io.Serializable;
import java.util.Locale;

/** The state of one file's download: where it goes, how much of it has arrived, and its status. */
public class DOWNLOAD_INFO implements Serializable {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_FAIL = 3;
    /**
     * CloudBook.mDownStatus uses these same values.
     */
    public static final int STATUS_FINISH = 4;

    public String filePathName;
    public String downloadUrl;
    public int downloadStatus;
    /**
     * Sizes are int bytes, so a file over Integer.MAX_VALUE bytes does not fit.
     */
    public int fileTotalSize;
    public int downloadSize;
    /** The bytes arrived so far, as the reader reads them (the same count as downloadSize). */
    public int fileCurrSize;

    public DOWNLOAD_INFO(String filePathName, String downloadUrl) {
        this.filePathName = filePathName;
        this.downloadUrl = downloadUrl;
    }

    public double getDownloadProgress() {
        // A finished download always reads 1, whatever the sizes say.
        return downloadStatus == STATUS_FINISH ? 1 : createDownloadProgress(fileTotalSize, downloadSize);
    }

    /** Back to not downloaded. */
    public void reset() {
        // fileCurrSize, the path and the URL are kept.
        downloadStatus = STATUS_NONE;
        fileTotalSize = 0;
        downloadSize = 0;
    }

    /** The part downloaded, 0 to 1 (0 while the size is unknown). */
    public static double createDownloadProgress(int totalSize, int downloadSize) {
        // The result is capped at 1. For example, 512 of 2048 gives 0.25, and 3000 of 2048 gives
        // 1.
        return totalSize <= 0 ? 0 : Math.min(1, (double) downloadSize / totalSize);
    }

    /** "downloaded/total" in KB or MB, empty while the size is unknown. */
    public static String createProgressText(int totalSize, int downloadSize) {
        if (totalSize <= 0) {
            return "";
        }
        // For example, 524288 of 2097152 gives "512.0K/2.0M".
        return size(downloadSize) + "/" + size(totalSize);
    }

    private static String size(int bytes) {
        if (bytes >= 1024 * 1024) {
            // Locale.US keeps "." as the decimal point whatever the device language.
            return String.format(Locale.US, "%.1fM", bytes / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.1fK", bytes / 1024f);
    }
}
