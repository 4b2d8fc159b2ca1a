// Stand-in for the native engine's gallery record (JNI.engine.JNIGalleryImageInfo): the images of one
// gallery block of a page, with a main and a sub title for each.
package com.torbedor.iReader.JNI.engine;

import java.util.ArrayList;
import java.util.List;

public class JNIGalleryImageInfo {
    private final List<String> mImages = new ArrayList<>();
    private final List<String> mMainTitles = new ArrayList<>();
    private final List<String> mSubTitles = new ArrayList<>();

    public void addImage(String path, String mainTitle, String subTitle) {
        mImages.add(path);
        mMainTitles.add(mainTitle == null ? "" : mainTitle);
        mSubTitles.add(subTitle == null ? "" : subTitle);
    }

    public List<String> getGalleryImages() {
        return mImages;
    }

    public List<String> getGalleryMainTitles() {
        return mMainTitles;
    }

    public List<String> getGallerySubTitles() {
        return mSubTitles;
    }
}
