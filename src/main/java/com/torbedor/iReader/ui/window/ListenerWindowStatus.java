/*
 * Told with a window's id when it opens and when it closes.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerWindowStatus {
    void onOpened(int id);

    void onClosed(int id);
}
