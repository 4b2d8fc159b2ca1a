package com.torbedor.iReader.ui.window;

/** The shelf's menu window; the shelf declares a field of it and opens none in this build. */
public class BookShelfMenuHelper {
}
