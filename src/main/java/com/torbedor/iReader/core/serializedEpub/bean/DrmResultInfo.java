package com.torbedor.iReader.core.serializedEpub.bean;

/** The answer to a serialized book's licence (DRM) request: for which book and chapter, and the message when refused. */
public class DrmResultInfo {
    public int bookId;
    public int chapterId;
    public int code;
    public String msg;
    public int msgType;
    /** How a refusal is shown: 1 a toast and the reader closes, 3 a dialog with one button, else buy or read again. */
    public int mStatus;
}
