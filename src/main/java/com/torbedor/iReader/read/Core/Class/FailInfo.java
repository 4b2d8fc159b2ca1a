package com.torbedor.iReader.read.Core.Class;

/** Why a book failed to open: the engine's error code and the text shown for it; code 0 is no failure. */
public class FailInfo {
    /**
     * Plain holder. Until set, code is 0 (no failure) and message is null.
     */
    public int code;
    public String message;
}
