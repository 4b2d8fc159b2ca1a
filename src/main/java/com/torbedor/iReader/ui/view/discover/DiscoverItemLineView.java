package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A row of the discover tab, whose icon may come from a URL.
 */
public class DiscoverItemLineView extends ItemLineView {

    private String mIconUrl;

    public DiscoverItemLineView(Context context) {
        super(context);
    }

    public DiscoverItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the icon from the URL and shows it; the icon set before stays until it has loaded. */
    public void setLeftIcon(final String url) {
        mIconUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mIconUrl)) {
                            setIconDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                });
            }
        }, "DiscoverIcon").start();
    }

    private static Bitmap load(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            LOG.E("DiscoverItemLineView", "icon " + url, e);
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
