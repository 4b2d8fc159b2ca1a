package com.torbedor.iReader.cloud3.vo;

/** A book's record in the cloud: where it was last read, on which device and when. */
public class CloudNoteRsp {
    public String readPosition;
    public String deviceName;
    public long timestamp;
}
