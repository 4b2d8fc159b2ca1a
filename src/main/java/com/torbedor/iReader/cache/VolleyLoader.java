/*
 * Keeps one process-wide LRU memory cache of bitmaps, sized in kilobytes. It fills the cache from
 * app resources, from local files, or from a URL downloaded to a file. A URL request checks memory
 * first, then the file on disk, then downloads through HttpChannel. Each file-based path ends in
 * deliver, which decodes, caches and reports to the ImageListener, and deletes a file that won't
 * decode. decode can subsample by powers of two to fit a maximum size.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.net.ErrStatus;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import java.io.File;

/**
 * Loads images with a memory cache. A downloaded image is kept in its file (the cache key) and in
 * memory; resources are cached under "res:<id>".
 */
public class VolleyLoader {
    private static VolleyLoader sInstance;

    private final LruCache<String, Bitmap> mCache;

    private VolleyLoader() {
        // The cache gets an eighth of the heap limit, in KB: a 256 MB limit gives 32768 KB. The
        // min keeps the int cast from overflowing.
        int kb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
        mCache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in KB with a floor of 1, so sizes match the KB max size and
                // tiny bitmaps still count.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized VolleyLoader getInstance() {
        if (sInstance == null) {
            sInstance = new VolleyLoader();
        }
        return sInstance;
    }

    public Bitmap getCachedBitmap(String key) {
        // A null key gives null rather than reaching LruCache, which rejects null keys.
        return key == null ? null : mCache.get(key);
    }

    public void addCache(String key, Bitmap bitmap) {
        // LruCache refuses null keys and values, so a failed decode is not cached and is tried
        // again on the next call.
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }

    /** A resource's bitmap, decoded once. */
    public Bitmap get(Context context, int resId) {
        String key = "res:" + resId;
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            // If decodeResource returns null, nothing is cached and null is returned.
            addCache(key, bitmap);
        }
        return bitmap;
    }

    /** A local image file's bitmap, from memory or decoded from the file (no size limit when 0). */
    public Bitmap get(String path, int maxWidth, int maxHeight) {
        Bitmap bitmap = getCachedBitmap(path);
        // A missing path or a non-file returns null. The size limits apply only to the first
        // decode; later calls get the cached bitmap whatever size they ask for.
        if (bitmap == null && path != null && new File(path).isFile()) {
            bitmap = decode(path, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            addCache(path, bitmap);
        }
        return bitmap;
    }

    public void get(String url, String filePath, ImageListener listener) {
        get(url, filePath, listener, 0, 0, Bitmap.Config.ARGB_8888);
    }

    /** The image of url, kept in filePath: from memory, from the file, or downloaded into it. */
    public void get(String url, final String filePath, final ImageListener listener, final int maxWidth,
                    final int maxHeight, final Bitmap.Config config) {
        Bitmap cached = getCachedBitmap(filePath);
        // A memory hit answers synchronously, with isImmediate true.
        if (cached != null) {
            if (listener != null) {
                listener.onResponse(new ImageContainer(cached, filePath), true);
            }
            return;
        }
        // A file already on disk skips the network and is decoded right away on the calling
        // thread.
        if (new File(filePath).isFile()) {
            deliver(filePath, listener, maxWidth, maxHeight, config);
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // EVENT_FILE means the download finished into filePath. Event types other than the
                // three handled here are ignored.
                if (eventType == HttpChannel.EVENT_FILE) {
                    deliver(filePath, listener, maxWidth, maxHeight, config);
                } else if (eventType == HttpChannel.EVENT_ERROR && listener != null) {
                    listener.onErrorResponse(new ErrorVolley(String.valueOf(data)));
                } else if (eventType == HttpChannel.EVENT_ERR_STATUS && listener != null) {
                    // An error-status event carries an ErrStatus, and its code becomes the
                    // message, e.g. "HTTP 404".
                    listener.onErrorResponse(new ErrorVolley("HTTP " + ((ErrStatus) data).statusCode));
                }
            }
        });
        channel.downloadFile(url, filePath);
    }

    private void deliver(String filePath, ImageListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        Bitmap bitmap = decode(filePath, maxWidth, maxHeight, config);
        if (bitmap == null) {
            // The bad file is deleted so the next request downloads it again instead of decoding
            // the same bytes.
            new File(filePath).delete();
            if (listener != null) {
                listener.onErrorResponse(new ErrorVolley("not an image: " + filePath));
            }
            return;
        }
        addCache(filePath, bitmap);
        if (listener != null) {
            listener.onResponse(new ImageContainer(bitmap, filePath), false);
        }
    }

    private static Bitmap decode(String path, int maxWidth, int maxHeight, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;
        if (maxWidth > 0 || maxHeight > 0) {
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            // Doubles the sample while halving once more would still meet a limit. For a 4000 px
            // wide image with maxWidth 1000: 2000 >= 1000, so sample 2; 1000 >= 1000, so sample 4;
            // 500 < 1000 stops, giving a 1000 px bitmap. A zero limit leaves that side free.
            while ((maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth)
                    || (maxHeight > 0 && opts.outHeight / (sample * 2) >= maxHeight)) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
        }
        // With no limits, opts carries only the config and the image decodes at full size. The
        // result is null if the file isn't a decodable image.
        return BitmapFactory.decodeFile(path, opts);
    }
}
