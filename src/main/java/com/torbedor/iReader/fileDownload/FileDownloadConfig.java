package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;

/** Where downloaded files go: plug-ins and skins under the download folder, icons in the cache. */
public class FileDownloadConfig {

    /** The downloaded file of that name (a plug-in's package, a skin's zip). */
    public static String getDownloadFullPath(String name) {
        // An empty name gives the download folder's own path, which getProperty checks as a
        // prefix.
        return PATH.getDownloadDir() + name;
    }

    /** The cached image of that address, named by its hash. */
    public static String getDownloadFullIconPathHashCode(String url) {
        // A null address maps to icon_0, and addresses with equal hashes share one file.
        return PATH.getCacheDir() + "icon_" + (url == null ? 0 : url.hashCode());
    }

    /** The folder that a skin's zip unpacks into (its zy.skin is there). */
    public static String getSkinUnzipDstPath(String showName) {
        return PATH.getSkinDir() + showName;
    }
}
