package com.torbedor.iReader.module.idriver;

/** A module's asynchronous reply to a transact call. */
public interface Callback {
}
