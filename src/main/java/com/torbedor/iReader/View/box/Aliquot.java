package com.torbedor.iReader.View.box;

/** A step button of a Line_SeekBar: its icon, its text and how far one tap moves the bar (mAliquotValue, negative to the left). */
public class Aliquot {
    public int mImageId;
    public int mTextId;
    /**
     * Added to the bar's value, which is then clamped to its range. Zero leaves the value
     * unchanged.
     */
    public int mAliquotValue;

    public Aliquot(int imageId, int textId, int aliquotValue) {
        mImageId = imageId;
        mTextId = textId;
        mAliquotValue = aliquotValue;
    }
}
