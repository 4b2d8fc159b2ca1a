package com.torbedor.iReader.core.serializedEpub.bean;

/** The answer to a serialized book's licence (DRM) request: for which book and chapter, and the message when refused. */
public class DrmResultInfo {
    public int bookId;
    public int chapterId;
    public int code;
    public String msg;
    public int msgType;
}
