package com.torbedor.iReader.module.idriver.net.bean;

/** An HTTP error status for modules (event 11). */
public class DATA_ON_ERR_STATUS {
    /**
     * The HTTP status of the failed request.
     */
    public int statusCode;
    public String data;
}
