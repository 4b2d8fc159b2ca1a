package com.torbedor.iReader.dict;

/** A word's meanings: Chinese entries (spell, meanings, examples) or English ones (phonetics, parts of speech, forms). */
public class DictParaphrasisInfo {
    /**
     * Several Chinese entries. DictWrapper fills only the single mCCInfo.
     */
    public CCMeanInfo[] mCCInfos;
    public CCMeanInfo mCCInfo;
    /**
     * Null for a Chinese word; mBxInfo likewise.
     */
    public DictYbsInfo[] mYbsInfos;
    public BxInfo mBxInfo;

    public static class CCMeanInfo {
        public CCSpell[] mSpells;
    }

    public static class CCSpell {
        public String mSpell;
        public String[] mMeans;
        /**
         * DictWrapper's entries hold one empty string here.
         */
        public String[] mWords;
        public String mPhrase;
        public String mAntonym;
        public String mSynonym;
        public String mUsage;
        public String mSentences;
    }

    public static class DictYbsInfo {
        public String mDjFy;
        public String mKkFy;
        public String mCoFy;
        public DictCxsInfo[] mCxsInfo;
    }

    public static class DictCxsInfo {
        public String mCx;
        public String[] mJxs;
    }

    /** An English word's forms: past, -ing, past participle, third person, plural. */
    public static class BxInfo {
        public String mPast;
        public String mIng;
        public String mDone;
        public String mThird;
        public String mPl;
    }
}
