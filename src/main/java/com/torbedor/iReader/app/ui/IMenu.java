package com.torbedor.iReader.app.ui;

/** The heights that menus leave for the system bars, measured once by the first screen. */
public class IMenu {
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;

    /** The long-press menu of a message: delete (id 3). */
    public static java.util.List<com.torbedor.iReader.ui.extension.pop.item.MenuItem> initMessageMenu() {
        java.util.List<com.torbedor.iReader.ui.extension.pop.item.MenuItem> items = new java.util.ArrayList<>();
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(
                com.torbedor.iReader.app.APP.getString(com.vellelor.iReader.shiguang.R.string.message_delete), 0, 3));
        return items;
    }
}
