// Stand-in for the native engine's calls into the reader (JNI.ui.JNIEventCallback), which the reader
// implements. Everything else the engine reports goes to the reader's handler as messages (see
// LayoutCore's MSG_ constants).
package com.torbedor.iReader.JNI.ui;

import java.util.List;

public interface JNIEventCallback {
    /** The number of ideas (notes) between two points, shown in the info bar; chapID is 0-based. */
    String onLoadInformationIdeaCountEvent(int chapID, float startPer, int endLeafIndex, float endRadio);

    /** The fee page to lay out in place of a chapter that is not bought; null for none. */
    JNIHtmlItem onLoadFeeHtml(int chapIndex);

    /** A page to put before the given page (an ad page); null for none. */
    JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip);

    /** The pages to lay out after the chapter's last page (chapter-end ads); null for none. */
    List<JNIChapterPatchItem> onLoadChapterPatchItems(int chapterIndex);
}
