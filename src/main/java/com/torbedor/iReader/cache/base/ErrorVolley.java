package com.torbedor.iReader.cache.base;

/** Why an image could not be loaded. */
public class ErrorVolley extends Exception {
    /**
     * message carries the reason; no cause exception is attached.
     */
    public ErrorVolley(String message) {
        super(message);
    }
}
