// Stand-in for the native engine's catalogue entry (JNI.parser.ChapterItem): one chapter of the open
// book, by its 0-based index, with its title and level in the table of contents.
package com.torbedor.iReader.JNI.parser;

public class ChapterItem {
    public String mName;
    public int mLevel;
    /** The position of the chapter's start (core.createPosition). */
    public String mPosition;
    protected int mId;

    public ChapterItem() {
    }

    public ChapterItem(int id, String name, int level, String position) {
        mId = id;
        mName = name;
        mLevel = level;
        mPosition = position;
    }

    /** The 0-based chapter index. */
    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getLevel() {
        return mLevel;
    }
}
