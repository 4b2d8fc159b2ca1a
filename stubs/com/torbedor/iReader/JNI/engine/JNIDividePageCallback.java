// Stand-in for the native engine's page-division progress callback (JNI.engine.JNIDividePageCallback).
package com.torbedor.iReader.JNI.engine;

public interface JNIDividePageCallback {
    void onStart();

    void onEnd();

    /** progress: 0..100 */
    void onChange(int progress);
}
