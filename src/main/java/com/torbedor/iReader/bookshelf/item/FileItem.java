package com.torbedor.iReader.bookshelf.item;

/** File types of the shelf's books. */
public class FileItem {
    public static final int TYPE_TXT = 1;
    public static final int TYPE_EPUB = 3;
    public static final int TYPE_PDF = 12;
    public static final int TYPE_DOC = 13;
    public static final int TYPE_DOCX = 14;
    public static final int TYPE_XLS = 15;
    public static final int TYPE_XLSX = 16;
    public static final int TYPE_PPT = 17;
    public static final int TYPE_PPTX = 18;

    /** The office documents, which the office plug-in opens. */
    public static boolean isOffice(int type) {
        // This relies on the office types being the unbroken range 13 to 18, so any new type
        // numbered inside it counts as office.
        return type >= TYPE_DOC && type <= TYPE_PPTX;
    }
}
