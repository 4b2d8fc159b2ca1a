package com.torbedor.iReader.sign;

/** The shelf, as SignHelper knows it. */
public interface ShelfSignCallback {
}
