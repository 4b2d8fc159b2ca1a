package com.torbedor.iReader.ui.window;

/** The brightness and night controls of the read menus. */
public interface ListenerBright {
    /** Follow the system's brightness (true) or the reader's own. */
    void onSwitchSys(boolean isSys);

    void onSwitchNight(boolean isNight);

    /**
     * The value is passed on unchecked; its range is the implementer's.
     */
    void onChangeBright(float brightness);
}
