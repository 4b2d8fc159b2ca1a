// Stand-in for the native engine's catalogue entry of a chapter-by-chapter online book
// (JNI.parser.EBK3ChapterItem): its word count, index, edit version and deleted flag.
package com.torbedor.iReader.JNI.parser;

public class EBK3ChapterItem extends ChapterItem {
    public int mWordCount;
    protected int mEditVersion;
    protected boolean mDeleted;

    public EBK3ChapterItem() {
    }

    public EBK3ChapterItem(int chapIndex, String name, int wordCount, int editVersion, boolean deleted) {
        mId = chapIndex;
        mName = name;
        mWordCount = wordCount;
        mEditVersion = editVersion;
        mDeleted = deleted;
    }

    public int getChapIndex() {
        return mId;
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
