/*
 * Draws the image first, then, while the general night setting is on, covers the whole view with
 * the night shade color.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.iReader.shiguang.R;

/** An image under a dark shade in the night mode. */
public class NightShadowImageView extends ImageView {

    public NightShadowImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawColor(getResources().getColor(R.color.cartoon_night_shadow));
        }
    }
}
