package com.torbedor.iReader.module.idriver.net.bean;

/** A finished download for modules (event 7). */
public class DATA_ON_FILE {
    public long lastModified;
    public String filePathName;
    public long fileSize;
    /**
     * Bytes written to filePathName; fileSize is the size of the whole file.
     */
    public long fileWriteLength;
}
