package com.torbedor.iReader.exception;

/** A server reply whose code is not success; mCode is that code (50000: the session is not valid). */
public class JSONCodeException extends Exception {
    /**
     * Kept apart from the message so callers can act on the code, such as 50000.
     */
    public final int mCode;

    public JSONCodeException(int code, String msg) {
        super(msg);
        mCode = code;
    }
}
