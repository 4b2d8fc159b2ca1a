package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

import java.io.File;

/** A row of the discover tab: an ItemLineView whose icon may come from the server. */
public class DiscoverItemLineView extends ItemLineView {

    private String mIconUrl;

    public DiscoverItemLineView(Context context) {
        super(context);
    }

    /** Loads the icon from its URL (kept in the cache directory) and shows it once it is there. */
    public void setLeftIcon(final String url) {
        mIconUrl = url;
        // The file name is the URL's MD5, so each URL maps to one cache file under "discover".
        String file = PATH.getCacheDir() + "discover" + File.separator + MD5.getMD5(url);
        // The subfolder has to exist before the loader writes into it.
        new File(file).getParentFile().mkdirs();
        VolleyLoader.getInstance().get(url, file, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // The row may have been given another URL while this one loaded; only the latest
                // URL sets the icon.
                if (url.equals(mIconUrl) && response.mBitmap != null) {
                    setIconDrawable(new BitmapDrawable(getResources(), response.mBitmap));
                }
            }
        });
    }
}
