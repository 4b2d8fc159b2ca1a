/*
 * Stores the user's own theme colours and background image under keys of their own, so they
 * survive a switch to a built-in theme. Config_Read copies from it in changeThemeTo and writes
 * back to it through saveColors.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/** The user's own theme ("theme_user"): a background colour or image and a text colour. */
public class UserStoreConfig {
    private static final String KEY_USE_IMG = "read_user_use_bg_img";
    private static final String KEY_IMG = "read_user_bg_img";
    private static final String KEY_BG = "read_user_bg_color";
    private static final String KEY_FONT = "read_user_font_color";

    public boolean useBgImg;
    public String bgImgPath;
    public int bgColor;
    public int fontColor;

    UserStoreConfig() {
        SPHelper sp = SPHelper.getInstance();
        useBgImg = sp.getBoolean(KEY_USE_IMG, false);
        bgImgPath = sp.getString(KEY_IMG, "");
        // This default background differs from the default theme's colour.
        bgColor = sp.getInt(KEY_BG, 0xFFE8E3D7);
        fontColor = sp.getInt(KEY_FONT, 0xFF333333);
    }

    /**
     * Package-private. Config_Read.saveColors calls it after copying the current colours in.
     */
    void save() {
        SPHelper sp = SPHelper.getInstance();
        sp.setBoolean(KEY_USE_IMG, useBgImg);
        sp.setString(KEY_IMG, bgImgPath);
        sp.setInt(KEY_BG, bgColor);
        sp.setInt(KEY_FONT, fontColor);
    }
}
