// Stand-in for the layout engine's HTML item (JNI.ui.JNIHtmlItem), part of the native engine's Java side:
// a page of HTML given by path, or inline as bytes when the path is empty.
package com.torbedor.iReader.JNI.ui;

public class JNIHtmlItem {
    public String htmlPath;
    public byte[] htmlData;
}
