package com.torbedor.iReader.Platform.Share;

/** What is shared. */
public enum ShareEnum {
    /** An excerpt or note, shared as a card (UIShareCard). */
    NOTE
}
