package com.torbedor.iReader.theme;

/**
 * Constants shared by the theme code. ThemeManager uses 0 and 4 as its modes.
 */
public interface ITheme {
    /** The built-in skin's name. */
    String DEFAULT_SKIN_NAME = "默认";
    /** Theme mode of the built-in skin. */
    int MODE_DEFAULT = 0;
    /** Theme mode of a skin file. */
    int MODE_SKIN_FILE = 4;
}
