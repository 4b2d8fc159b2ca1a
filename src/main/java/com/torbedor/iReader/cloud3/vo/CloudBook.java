package com.torbedor.iReader.cloud3.vo;

/** A book of the cloud shelf; mDownStatus follows DOWNLOAD_INFO's status (4: on the device). */
public class CloudBook extends CloudAlbumItem {
    public int mDownStatus;
    /** 1 for a serial whose chapters come one by one, 0 for a whole file. */
    public int mSerial;

    public boolean isEpubSerial() {
        // Only 1 counts as a serial; any other value is a whole file.
        return mSerial == 1;
    }
}
