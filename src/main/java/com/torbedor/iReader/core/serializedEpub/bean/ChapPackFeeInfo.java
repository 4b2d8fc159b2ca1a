package com.torbedor.iReader.core.serializedEpub.bean;

/** A pack of chapters for sale: the book, the chapters it spans and its price's description. */
public class ChapPackFeeInfo {
    public int bookId;
    public String bookName;
    public int startIndex;
    public int endIndex;
    public String assetInfo;
}
