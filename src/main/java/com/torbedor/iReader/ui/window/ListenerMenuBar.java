package com.torbedor.iReader.ui.window;

/** A button of a menu window's bars: the window's id, the button's tag and where the bar's content starts. */
public interface ListenerMenuBar {
    /**
     * ReadMenu_Bar passes the button's left edge and the top bar's bottom.
     */
    void onMenuBar(int windowId, int buttonId, int left, int top);
}
