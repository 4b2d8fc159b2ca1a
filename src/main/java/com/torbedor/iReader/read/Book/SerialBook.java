package com.torbedor.iReader.read.Book;

/** A book that is still being written (its chapters come from the server as they appear). */
public interface SerialBook {
    /** Whether the last chapter is out. */
    boolean isCompleted();
}
