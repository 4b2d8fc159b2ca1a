package com.torbedor.iReader.idea.bean;

/** An idea written on a page (not on marked text): at a percent of its chapter. */
public class PercentIdeaBean extends LocalIdeaBean {
    public long bookId;
    /** 1-based chapter. */
    public int chapterId;
    public String chapterName;
    /** The place in the chapter (0..1). */
    public float percent;
    /** 1: only for me, 2: public. */
    public int noteType;

    @Override
    public boolean isPrivate() {
        // Any other noteType, including an unset 0, counts as public.
        return noteType == 1;
    }
}
