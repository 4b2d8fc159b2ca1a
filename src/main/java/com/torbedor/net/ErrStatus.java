package com.torbedor.net;

/** An HTTP status other than 2xx (event 11), with the body the server sent. */
public class ErrStatus {
    public int statusCode;
    /**
     * This is an empty string when the server sent no error body.
     */
    public String data;
}
