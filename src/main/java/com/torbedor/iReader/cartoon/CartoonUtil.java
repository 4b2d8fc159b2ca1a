package com.torbedor.iReader.cartoon;

/** The cartoon (comic) resources: they are read online in the comic reader and need no book file. */
public class CartoonUtil {
    public static final int RES_TYPE_CARTOON = 2;

    public static boolean isCartoonResType(int resType) {
        return resType == RES_TYPE_CARTOON;
    }
}
