package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/** The result of VolleyLoader.get, on the main thread; isImmediate when it came from the memory cache. */
public interface ImageListener {
    void onErrorResponse(ErrorVolley error);

    /**
     * isImmediate is true only for a memory-cache hit; a file read or a download gives false.
     */
    void onResponse(ImageContainer response, boolean isImmediate);
}
