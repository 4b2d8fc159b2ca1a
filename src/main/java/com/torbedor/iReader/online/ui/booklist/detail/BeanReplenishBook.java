package com.torbedor.iReader.online.ui.booklist.detail;

/** A book that another reader added to the list (with its comment id and who added it). */
public class BeanReplenishBook extends AbsBeanDetail {
    /**
     * The comment id comes from "cmnt_id" and the like count from "like_num", not "like".
     */
    public String mCommentId;
    public String mNickName;
    public int mLikeNum;
}
