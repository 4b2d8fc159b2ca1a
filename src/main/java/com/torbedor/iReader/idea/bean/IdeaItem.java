package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.account.Account;

/**
 * An idea as the idea list shows it: the user's own (a note of the book), or another reader's
 * (with the user's name, level and likes).
 */
public class IdeaItem {
    public int likeNum;
    public boolean liked;
    public int level;
    public boolean isAuthor;
    public boolean is_vip;

    private final LocalIdeaBean mBean;
    private final String mUserId;
    private final String mNickName;
    private final String mAvatarUrl;

    /** The user's own idea. */
    public IdeaItem(LocalIdeaBean bean) {
        this(bean, Account.getInstance().getUserId(), Account.getInstance().getUserName(), "");
    }

    public IdeaItem(LocalIdeaBean bean, String userId, String nickName, String avatarUrl) {
        mBean = bean;
        mUserId = userId;
        mNickName = nickName;
        mAvatarUrl = avatarUrl;
    }

    public LocalIdeaBean getBean() {
        return mBean;
    }

    public String getId() {
        return mBean.unique;
    }

    public String getUnique() {
        return mBean.unique;
    }

    public String getCycleId() {
        return "";
    }

    public String getTopicId() {
        return mBean.unique;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getUserAvatarUrl() {
        return mAvatarUrl;
    }

    public String getUserIcon() {
        return mAvatarUrl;
    }

    public String getRemark() {
        return mBean.remark;
    }

    public CharSequence getRemarkFormat() {
        return mBean.remarkFormat != null ? mBean.remarkFormat : mBean.remark;
    }

    public String getSummary() {
        return mBean.summary;
    }

    public boolean isOrthersIdea() {
        String me = Account.getInstance().getUserId();
        return mUserId != null && !mUserId.equals(me);
    }

    public boolean isPrivate() {
        return mBean instanceof PercentIdeaBean ? ((PercentIdeaBean) mBean).noteType == 1
                : mBean instanceof com.torbedor.iReader.JNI.runtime.BookHighLight && ((com.torbedor.iReader.JNI.runtime.BookHighLight) mBean).isPrivate();
    }

    /** The paragraph (its group) that the idea is on; -1 for a page idea. */
    public double getGroupId() {
        return mBean instanceof com.torbedor.iReader.JNI.runtime.BookHighLight
                ? ((com.torbedor.iReader.JNI.runtime.BookHighLight) mBean).getGroupId() : -1;
    }

    public boolean isPercent() {
        return mBean instanceof PercentIdeaBean;
    }
}
