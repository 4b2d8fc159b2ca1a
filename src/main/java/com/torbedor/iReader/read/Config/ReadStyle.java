package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * A text style: the line spacing and the paragraph spacing, as fractions of the font size.
 * The built-in styles are fixed; the user's style ("theme_user") is kept in the preferences.
 */
public class ReadStyle {
    /**
     * The same key names the user's entry in the theme, style and layout lists.
     */
    public static final String USER = "theme_user";
    /**
     * Upper bounds for the user's spacing. Nothing in this class enforces them.
     */
    public static float lineSpaceMax = 1.5f;
    public static float sectSpaceMax = 3.0f;

    /**
     * This order must match VALUES here, VALUES in ReadLayout and the titles in ConfigMgr.load.
     */
    static final String[] NAMES = {"style_compact", "style_normal", "style_loose"};
    private static final float[][] VALUES = {{0.2f, 0.5f}, {0.4f, 1.0f}, {0.7f, 1.6f}};
    private static final String KEY_LINE = "read_style_user_line";
    private static final String KEY_SECT = "read_style_user_sect";

    public String name;
    public float lineSpace;
    public float sectSpace;

    public static ReadStyle load(String name) {
        ReadStyle style = new ReadStyle();
        style.name = name;
        // Unknown names, including USER, start from style_normal's values.
        float[] v = VALUES[1];
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                v = VALUES[i];
            }
        }
        style.lineSpace = v[0];
        style.sectSpace = v[1];
        // The saved spacing replaces the defaults. If nothing was ever saved, the user style gets
        // 0.4 and 1.0.
        if (USER.equals(name)) {
            style.lineSpace = SPHelper.getInstance().getFloat(KEY_LINE, v[0]);
            style.sectSpace = SPHelper.getInstance().getFloat(KEY_SECT, v[1]);
        }
        return style;
    }

    /** Keeps the spacing of the user's style; the built-in styles don't change. */
    public void save() {
        if (USER.equals(name)) {
            SPHelper.getInstance().setFloat(KEY_LINE, lineSpace);
            SPHelper.getInstance().setFloat(KEY_SECT, sectSpace);
        }
    }
}
