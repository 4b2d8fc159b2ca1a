package com.torbedor.iReader.local.fileindex;

import java.io.File;
import java.io.Serializable;

/** A book file of the file folder, and its upload to a WiFi receiver (size sent, status). */
public class FileIndexItem implements Serializable {

    /**
     * The status codes are not contiguous, so compare with these names, not by range.
     */
    public static final int UPLOAD_WAIT = 0;
    public static final int UPLOAD_SENDING = 1;
    public static final int UPLOAD_FAIL = 4;
    public static final int UPLOAD_DONE = 5;

    public String mFilePath;
    public String mFileName;
    public long mTotalSize;
    public long mUploadSize;
    public int mUploadStatus;

    public FileIndexItem(File file) {
        mFilePath = file.getAbsolutePath();
        mFileName = file.getName();
        // The size is read once here. File.length() gives 0 for a file that does not exist.
        mTotalSize = file.length();
    }

    /** The file's type: its name's extension, lower case ("" without one). */
    public String getType() {
        int dot = mFileName.lastIndexOf('.');
        // For example, "a.tar.EPUB" gives "epub" and "notes." gives "".
        return dot < 0 ? "" : mFileName.substring(dot + 1).toLowerCase();
    }
}
