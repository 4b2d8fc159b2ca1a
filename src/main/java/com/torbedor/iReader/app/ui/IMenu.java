package com.torbedor.iReader.app.ui;

/** The heights that menus leave for the system bars, measured once by the first screen. */
public class IMenu {
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;

    // The book-list detail (issue 18).
    /** The text with the count put in (its %d), the count in the accent colour. */
    public static android.text.Spanned file2ShelfHTML(String text, int count) {
        return android.text.Html.fromHtml(String.format(text, "<font color='#E8554D'>" + count + "</font>"));
    }
}
