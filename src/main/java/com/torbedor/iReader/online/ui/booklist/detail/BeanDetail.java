package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

/** A book list's detail: what its owner can change (mBeanUpdate), its counts, owner and books. */
public class BeanDetail implements Serializable {
    /**
     * Created with the detail, so mBeanUpdate is never null after construction. parseDetail fills
     * it.
     */
    public BeanUpdate mBeanUpdate = new BeanUpdate();
    /**
     * parseDetail leaves both lists null. updateBookList allows a null mDetailBookList.
     */
    public ArrayList<AbsBeanDetail> mDetailBookList;
    public ArrayList<AbsBeanDetail> mReplenishBookList;
    public int mType;
    public String mStatus;
    public String mTag;
    public String mCreateTime;
    public String mUpdateTime;
    public String mUserName;
    public String mUserNick;
    public String mUserLevel;
    public String mAvatarUrl;
    public int mCommentNum;
    public int mFavNum;
    public int mLikeNum;
    /** "true" while the user may still collect it (else collecting removes it), and like it. */
    public String mFavAble;
    public String mLikeAble;

    public static class BeanUpdate implements Serializable {
        public String mId;
        public String mName;
        public String mDescription;
        /**
         * The server's "total"; 0 when absent.
         */
        public int mTotalBookCount;
        public int mTotalRepNum;
        /** "yes" when others may add books. */
        public String mCanAdd;
        /** "public" or "private". */
        public String mIsPublic;

        public int getTotalBookCount() {
            return mTotalBookCount;
        }
    }
}
