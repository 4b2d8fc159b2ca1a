package com.torbedor.net;

/** A finished download (event 7). */
public class FileInfo {
    public long lastModified;
    public String filePathName;
    /**
     * The length the server declared, or the bytes written when it declared none.
     */
    public long fileSize;
    public long fileWriteLength;
}
