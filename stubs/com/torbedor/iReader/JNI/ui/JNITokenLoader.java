// Stand-in for the native engine's chapter-token source (JNI.ui.JNITokenLoader), which the reader
// implements: the engine asks it for the key of an encrypted chapter before laying it out.
package com.torbedor.iReader.JNI.ui;

public interface JNITokenLoader {
    byte[] loadToken(int bookID, int chapterID);
}
