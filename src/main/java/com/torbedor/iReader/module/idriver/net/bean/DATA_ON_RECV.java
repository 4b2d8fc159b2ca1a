package com.torbedor.iReader.module.idriver.net.bean;

/** Download progress for modules (event 4). */
public class DATA_ON_RECV {
    public long contentLength;
    /**
     * Progress is recvLength of contentLength: 512 of 2048 is 25%.
     */
    public long recvLength;
}
