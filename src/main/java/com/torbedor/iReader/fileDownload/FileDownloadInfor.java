/*
 * Holds one downloadable skin or plug-in: how it is shown and described, plus a DOWNLOAD_INFO that
 * carries its target path, source address and download state. Callers read and write the public
 * fields directly.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

/** A file that the app downloads (a skin, a plug-in): what it is, shown as, and its download state. */
public class FileDownloadInfor {

    /**
     * Values of mType: getProperty makes skins and downloadPlugin makes plug-ins.
     */
    public static final int TYPE_SKIN = 2;
    public static final int TYPE_PLUGIN = 3;

    public int mType;
    public int mFileId;
    public String mIconUrl;
    public String mShowName;
    public String mDescription;
    public String mVersion;
    public String mAuthor;
    public String mMd5;
    public int mFileSize;
    public String mFileName;
    public boolean mAutoApply;
    public String mPreviewUrl;
    public String mCategory;
    public String mExtra;
    public DOWNLOAD_INFO mDownload_INFO;

    public FileDownloadInfor(int type, String filePathName, int fileId, String downloadUrl, String iconUrl,
                             String showName, String description, String version, String author, String md5,
                             int fileSize, String fileName, boolean autoApply, String previewUrl, String category,
                             String extra) {
        mType = type;
        mFileId = fileId;
        mIconUrl = iconUrl;
        mShowName = showName;
        mDescription = description;
        mVersion = version;
        mAuthor = author;
        mMd5 = md5;
        mFileSize = fileSize;
        mFileName = fileName;
        mAutoApply = autoApply;
        mPreviewUrl = previewUrl;
        mCategory = category;
        mExtra = extra;
        // The file's path and download address are not kept as fields of their own; they live only
        // in mDownload_INFO, so code that needs them goes through it.
        mDownload_INFO = new DOWNLOAD_INFO(filePathName, downloadUrl);
    }
}
