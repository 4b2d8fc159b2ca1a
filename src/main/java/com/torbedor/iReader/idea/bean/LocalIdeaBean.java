package com.torbedor.iReader.idea.bean;

/** A note kept in the book: the text between two positions, with the reader's remark. */
public class LocalIdeaBean {
    /** Start and end positions (JNI.core.createPosition). */
    public String positionS;
    public String positionE;
    /** The marked text. */
    public String summary;
    public String remark;
    public CharSequence remarkFormat;
    /** The key that identifies the note across devices. */
    public String unique;
    /** When the note was last changed (ms). */
    public long style;

    public String getUnique() {
        return unique;
    }
}
