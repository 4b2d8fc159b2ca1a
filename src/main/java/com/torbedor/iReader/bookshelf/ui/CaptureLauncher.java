package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.shiguang.R;

/** Tells the user that a book needs a plug-in that is not installed. */
public class CaptureLauncher {
    public static void promptPdfPlugin() {
        APP.showToast(R.string.bookshelf_need_pdf_plugin);
    }

    public static void promptOfficePlugin() {
        APP.showToast(R.string.bookshelf_need_office_plugin);
    }
}
