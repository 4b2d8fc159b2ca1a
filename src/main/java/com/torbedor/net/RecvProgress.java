package com.torbedor.net;

/** Download progress (event 4): contentLength is -1 when the server does not say. */
public class RecvProgress {
    public long contentLength;
    /**
     * The bytes written to the file so far, counted after each read.
     */
    public long recvLength;
}
