// Stand-in for the native engine's navigation callback (JNI.ui.JNINavigationCallback): a jump
// (chapter, position, percent) has landed.
package com.torbedor.iReader.JNI.ui;

public interface JNINavigationCallback {
    void onNavigationSuccess();
}
