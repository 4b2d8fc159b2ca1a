package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * A pack of a book's chapters, startIndex to endIndex (-1: to the last): where to download it, and its
 * price's description when it is for sale.
 */
public class ChapPackFeeInfo {
    public int bookId;
    public String bookName;
    public String downloadURL;
    public int startIndex;
    public int endIndex;
    public String assetInfo;
}
