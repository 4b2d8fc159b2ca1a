package com.torbedor.iReader.ui.window;

/** The font window's choices. */
public interface ListenerFont {
    void tryLoadFont();

    /**
     * The size is handed over as given; this interface enforces no range.
     */
    void onChangeFontSize(int size);

    void onChangeFont(String name);

    /** Switches simplified and traditional Chinese; returns whether it changed. */
    boolean changeLanguage(boolean isCurrentTranditionalChinese);

    void gotoSettings();

    /** Switches the horizontal and vertical layout; returns whether it changed. */
    boolean changeHVLayout(boolean vertical);
}
