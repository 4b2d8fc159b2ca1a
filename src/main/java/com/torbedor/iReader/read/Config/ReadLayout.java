package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * A page layout: the text's distance from the page's edges, in inches. Each style has the layout of
 * the same name; the user's layout ("theme_user") is kept in the preferences.
 */
public class ReadLayout {
    /**
     * Upper bounds in inches for the user's margins. Nothing in this class enforces them.
     */
    public static float paddingLRMax = 0.6f;
    public static float paddingTBMax = 0.6f;

    /**
     * Each row is {left/right, top/bottom} and pairs with ReadStyle.NAMES by index. For example,
     * "style_normal" gets 0.2 and 0.25.
     */
    private static final float[][] VALUES = {{0.15f, 0.2f}, {0.2f, 0.25f}, {0.25f, 0.3f}};
    private static final String KEY_LR = "read_layout_user_lr";
    private static final String KEY_TB = "read_layout_user_tb";

    public String name;
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;
    public float paddingBottom;

    /** The layout of the given name; orientation 0 is portrait, 1 landscape (wider side margins). */
    public static ReadLayout load(String name, int orientation) {
        ReadLayout layout = new ReadLayout();
        layout.name = name;
        // Unknown names start from row 1, and so does USER, which is not in NAMES.
        float[] v = VALUES[1];
        for (int i = 0; i < ReadStyle.NAMES.length; i++) {
            if (ReadStyle.NAMES[i].equals(name)) {
                v = VALUES[i];
            }
        }
        float lr = v[0];
        float tb = v[1];
        if (ReadStyle.USER.equals(name)) {
            lr = SPHelper.getInstance().getFloat(KEY_LR, lr);
            tb = SPHelper.getInstance().getFloat(KEY_TB, tb);
        }
        // Example: style_normal in landscape gives 0.2 × 2 = 0.4 in at each side, while top and
        // bottom stay at 0.25.
        if (orientation == 1) {
            lr *= 2;
        }
        layout.paddingLeft = layout.paddingRight = lr;
        layout.paddingTop = layout.paddingBottom = tb;
        return layout;
    }

    /** Keeps the margins of the user's layout (portrait values). */
    public void save() {
        if (ReadStyle.USER.equals(name)) {
            SPHelper.getInstance().setFloat(KEY_LR, paddingLeft);
            SPHelper.getInstance().setFloat(KEY_TB, paddingTop);
        }
    }
}
