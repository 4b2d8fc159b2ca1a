package com.torbedor.iReader.core.serializedEpub.bean;

/** The book whose chapters a pack belongs to. */
public class BookCatalog {
    public int bookId;
    public int bookType;
}
