package com.torbedor.iReader.ui.view.widget.editor.emot;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/** The emoticon panel's size: its height where no keyboard height is known, and its columns. */
public class EmotLayoutConfig {
    /**
     * In pixels: 240dp converted with the app context when the class loads.
     */
    public static int sDefaultHeight = Util.dipToPixel2(APP.getAppContext(), 240);
    public static final int COLUMNS = 7;
}
