// Stand-in for the layout engine's chapter-end patch page (JNI.ui.JNIChapterPatchItem): an HTML
// page given by path or inline, appended after a chapter's last page.
package com.torbedor.iReader.JNI.ui;

public class JNIChapterPatchItem extends JNIHtmlItem {
    public String id;

    public JNIChapterPatchItem(String id, String htmlPath, byte[] html) {
        this.id = id;
        this.htmlPath = htmlPath;
        this.htmlData = html;
    }
}
