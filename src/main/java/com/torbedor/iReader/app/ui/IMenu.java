package com.torbedor.iReader.app.ui;

/** The heights that menus leave for the system bars, measured once by the first screen. */
public class IMenu {
    /**
     * 0 until measured.
     */
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;

    /** The long-press menu of a message: delete (id 3). */
    public static java.util.List<com.torbedor.iReader.ui.extension.pop.item.MenuItem> initMessageMenu() {
        java.util.List<com.torbedor.iReader.ui.extension.pop.item.MenuItem> items = new java.util.ArrayList<>();
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(
                com.torbedor.iReader.app.APP.getString(com.vellelor.iReader.shiguang.R.string.message_delete), 0, 3));
        return items;
    }

    // The reader's menu: the items of its bottom bar, by the ids that the reader handles.

    public static final int READ_MENU_CATALOG = 5;
    /**
     * These ids are what the reader matches on; the bar's order is set by initReadMenu.
     */
    public static final int READ_MENU_PROGRESS = 6;
    public static final int READ_MENU_FONT = 1;
    public static final int READ_MENU_BRIGHT = 3;
    public static final int READ_MENU_NIGHT = 9;

    public static java.util.ArrayList<com.torbedor.iReader.ui.extension.pop.item.MenuItem> initReadMenu() {
        android.content.res.Resources res = com.torbedor.iReader.app.APP.getResources();
        java.util.ArrayList<com.torbedor.iReader.ui.extension.pop.item.MenuItem> items = new java.util.ArrayList<>();
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(res.getString(com.vellelor.iReader.shiguang.R.string.reader_menu_catalog), 0, READ_MENU_CATALOG));
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(res.getString(com.vellelor.iReader.shiguang.R.string.reader_menu_progress), 0, READ_MENU_PROGRESS));
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(res.getString(com.vellelor.iReader.shiguang.R.string.reader_menu_bright), 0, READ_MENU_BRIGHT));
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(res.getString(com.vellelor.iReader.shiguang.R.string.reader_menu_night), 0, READ_MENU_NIGHT));
        // The settings item carries the font id.
        items.add(new com.torbedor.iReader.ui.extension.pop.item.MenuItem(res.getString(com.vellelor.iReader.shiguang.R.string.reader_menu_setting), 0, READ_MENU_FONT));
        return items;
    }

    // The book-list detail.
    /** The text with the count put in (its %s), the count in the accent colour. */
    public static android.text.Spanned file2ShelfHTML(String text, int count) {
        // The text needs one %s; other '%' signs throw. Any HTML in it is rendered. "Added %s"
        // with 3 gives "Added <font …>3</font>".
        return android.text.Html.fromHtml(String.format(text, "<font color='#E8554D'>" + count + "</font>"));
    }
}
