/*
 * Tags the view with the URL, then asks the Volley loader to fetch the image into a file named by
 * the URL's MD5 in the cache's image folder. The answer is shown only while the view's tag is
 * still that URL. A view reused for another URL in the meantime therefore keeps the image meant
 * for it.
 */
package image;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;

import java.io.File;

/** Shows an image from a URL in an image view (kept in the cache directory), if the view still wants that URL. */
public class ListenerBinder {
    public static void loadImage(final ImageView view, final String url, int width, int height) {
        // The tag is set even for an empty URL, so a late answer for the view's previous URL is
        // dropped.
        view.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String file = PATH.getCacheDir() + "image" + File.separator + MD5.getMD5(url);
        // The image folder is made before the loader writes the file into it.
        new File(file).getParentFile().mkdirs();
        VolleyLoader.getInstance().get(url, file, new ImageListener() {
            // A failed load is ignored, and the view keeps what it already shows.
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (url.equals(view.getTag()) && response.mBitmap != null) {
                    view.setImageDrawable(new BitmapDrawable(view.getResources(), response.mBitmap));
                }
            }
        }, width, height, android.graphics.Bitmap.Config.ARGB_8888);
    }
}
