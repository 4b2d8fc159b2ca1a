package com.torbedor.iReader.idea.bean;

/** A note kept in the book: the text between two positions, with the reader's remark. */
public class LocalIdeaBean extends IdeaItem {
    /** Start and end positions (JNI.core.createPosition). */
    public String positionS;
    /**
     * IdeaManager finds a note's chapter from positionS only.
     */
    public String positionE;
    /** When the note was last changed (ms). */
    public long style;
}
