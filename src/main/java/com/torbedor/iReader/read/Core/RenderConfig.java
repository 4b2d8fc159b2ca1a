/*
 * Carries one snapshot of page colours, background, font sizes and pixel margins to the layout
 * engine. Config_Read.buildRenderConfig fills it through the constructor, and the engine reads it
 * through getters; there are no setters.
 */
package com.torbedor.iReader.read.Core;

/** What the layout engine draws a page with: colours, background, font and the page's margins in pixels. */
public class RenderConfig {
    int mBgColor;
    String mBgImgPath;
    boolean mUseBgImgPath;
    int mFontColor;
    String mFontFamily;
    int mFontSize;
    /**
     * The font size used as the default; buildRenderConfig passes 18 dip in pixels.
     */
    int mDefFontSize;
    int mInfobarFontSize;
    int mInfoBarHeight;
    /**
     * buildRenderConfig passes all four margins as zero.
     */
    int mMarginLeft;
    int mMarginTop;
    int mMarginRight;
    int mMarginBottom;
    /**
     * The text's distance from the page edges, in pixels, converted from ReadLayout's inch values.
     */
    int mPaddingLeft;
    int mPaddingTop;
    int mPaddingRight;
    int mPaddingBottom;

    /**
     * Both arrays need at least four entries, in the order left, top, right, bottom, or an
     * ArrayIndexOutOfBoundsException is thrown. The entries are copied into fields, so later edits
     * to the arrays do not reach this object.
     */
    public RenderConfig(int bgColor, String bgImgPath, boolean useBgImgPath, int fontColor, String fontFamily,
            int fontSize, int defFontSize, int infobarFontSize, int infoBarHeight, int[] margins, int[] paddings) {
        mBgColor = bgColor;
        mBgImgPath = bgImgPath;
        mUseBgImgPath = useBgImgPath;
        mFontColor = fontColor;
        mFontFamily = fontFamily;
        mFontSize = fontSize;
        mDefFontSize = defFontSize;
        mInfobarFontSize = infobarFontSize;
        mInfoBarHeight = infoBarHeight;
        mMarginLeft = margins[0];
        mMarginTop = margins[1];
        mMarginRight = margins[2];
        mMarginBottom = margins[3];
        mPaddingLeft = paddings[0];
        mPaddingTop = paddings[1];
        mPaddingRight = paddings[2];
        mPaddingBottom = paddings[3];
    }

    public int getBgColor() {
        return mBgColor;
    }

    public String getBgImgPath() {
        return mBgImgPath;
    }

    public boolean isUseBgImgPath() {
        return mUseBgImgPath;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public String getFontFamily() {
        return mFontFamily;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public int getDefFontSize() {
        return mDefFontSize;
    }

    public int getInfobarFontSize() {
        return mInfobarFontSize;
    }

    public int getInfoBarHeight() {
        return mInfoBarHeight;
    }

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public int getPaddingBottom() {
        return mPaddingBottom;
    }
}
