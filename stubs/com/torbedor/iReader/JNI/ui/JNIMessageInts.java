// Stand-in for the native engine's two-int message payload (JNI.ui.JNIMessageInts), sent as a
// Message's obj.
package com.torbedor.iReader.JNI.ui;

public class JNIMessageInts {
    public int x;
    public int y;

    public JNIMessageInts() {
    }

    public JNIMessageInts(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
