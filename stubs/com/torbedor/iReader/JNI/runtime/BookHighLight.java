// Stand-in for the native engine's highlight record (JNI.runtime.BookHighLight): a marked span of the
// book (positions, text, colour) with an optional remark and the idea (note) it belongs to. The
// reader keeps these in its database and hands them to LayoutCore.addHighlightItem to be drawn.
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

public class BookHighLight extends LocalIdeaBean {
    /** Drawn as a coloured background. */
    public static final int TYPE_LINE = 0;
    /** Drawn underlined: a highlight with a remark. */
    public static final int TYPE_NOTE = 1;

    /** Row id in the reader's database; -1 until stored. */
    public long id = -1;
    public long bookId;
    public int color;
    public boolean hasRemark;
    public String chapterName;
    public Idea mIdea;

    /** The idea (shared note) side of a highlight. */
    public static class Idea {
        /** 1: only for me, 2: public. */
        public int noteType;
        public long notesId;
        /** 1-based chapter id. */
        public int chapterId;
        public String chapterName;
        public int paragraphId;
        public int paragraphOffset;
    }

    public int getType() {
        return hasRemark || (remark != null && remark.length() > 0) ? TYPE_NOTE : TYPE_LINE;
    }

    public boolean isPrivate() {
        return mIdea == null || mIdea.noteType != 2;
    }

    /** The paragraph the highlight belongs to (its idea's paragraph), -1 when none. */
    public double getGroupId() {
        return mIdea == null ? -1 : mIdea.paragraphId;
    }
}
