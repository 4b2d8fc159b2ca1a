// Stand-in for the native engine's catalogue entry of a serialized epub (JNI.parser.SerialEpubChapterItem):
// besides the chapter's fields, its level and its files with their word counts and sizes, each list
// ';'-separated.
package com.torbedor.iReader.JNI.parser;

public class SerialEpubChapterItem extends EBK3ChapterItem {
    public String mChapFiles;
    public String mChapWords;
    public String mChapSizes;

    public SerialEpubChapterItem() {
    }

    public SerialEpubChapterItem(int chapIndex, String name, int level, int wordCount, int editVersion, boolean deleted) {
        super(chapIndex, name, wordCount, editVersion, deleted);
        mLevel = level;
    }
}
