package com.torbedor.iReader.app.ui;

/** The heights that menus leave for the system bars, measured once by the first screen. */
public class IMenu {
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;
}
