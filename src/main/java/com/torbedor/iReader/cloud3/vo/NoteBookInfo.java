package com.torbedor.iReader.cloud3.vo;

/** A book as its notes list knows it: its key, name and how many highlights and page ideas it has. */
public class NoteBookInfo {
    public String mUnique;
    public String mBookName;
    /** Highlights (with or without a remark). */
    public int mNotenums;
    /** Ideas written on a page (at a percent of a chapter). */
    public int mScaleNotenums;
    /**
     * This is the sum of the two counts, for example 4 + 1 = 5, set by
     * BookNotePresenter.loadNotes.
     */
    public int mTotalNoteNum;
}
