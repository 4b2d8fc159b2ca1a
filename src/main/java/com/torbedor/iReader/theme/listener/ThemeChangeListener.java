package com.torbedor.iReader.theme.listener;

/**
 * The outcome of ThemeManager.setThemeMode.
 */
public interface ThemeChangeListener {
    /**
     * onStart comes first, then either onSuccess or onFail.
     */
    void onStart();

    void onSuccess();

    void onFail();
}
