package com.torbedor.iReader.theme.listener;

/**
 * A view or screen that redraws itself in the current theme.
 */
public interface OnThemeChangedListener {
    /**
     * ThemeManager always passes true and holds listeners only by weak reference.
     */
    void onThemeChanged(boolean refreshAll);
}
