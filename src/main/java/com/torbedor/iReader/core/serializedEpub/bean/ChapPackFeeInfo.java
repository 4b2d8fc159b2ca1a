package com.torbedor.iReader.core.serializedEpub.bean;

/** A pack of a book's chapters, startIndex to endIndex (-1: to the last), and where to download it. */
public class ChapPackFeeInfo {
    public String bookName;
    public int bookId;
    public String downloadURL;
    public int startIndex;
    public int endIndex;
}
