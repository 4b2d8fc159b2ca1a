// Stand-in for the native engine's two-string message payload (JNI.ui.JNIMessageStrs), sent as a
// Message's obj.
package com.torbedor.iReader.JNI.ui;

public class JNIMessageStrs {
    public String str1;
    public String str2;

    public JNIMessageStrs() {
    }

    public JNIMessageStrs(String str1, String str2) {
        this.str1 = str1;
        this.str2 = str2;
    }
}
