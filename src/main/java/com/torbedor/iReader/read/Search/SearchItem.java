package com.torbedor.iReader.read.Search;

/** A place where the searched words stand: its chapter, the text around it and its positions. */
public class SearchItem {
    public int mChapIndex;
    public String mChapName;
    public String mSummary;
    /**
     * mSearchPositionS is the engine position a chosen place goes to.
     */
    public String mSearchPositionS;
    public String mSearchPositionE;
}
