package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;

/** A book's notes synced from the cloud (CloudNoteRsp, its reading position among them), or an error. */
public interface CloudBookmarkCallback {
    /**
     * The list is raw, so callers cast its elements.
     */
    void onLoaded(ArrayList vecs);

    void onError(int warning);
}
