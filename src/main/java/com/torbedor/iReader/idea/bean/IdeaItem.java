package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.account.Account;

/**
 * An idea as the idea lists show it: the base of the user's own notes (LocalIdeaBean: a highlight
 * with a remark, or a page idea) and, as a plain IdeaItem, another reader's idea from the idea
 * service (with the writer's name, avatar, level and likes).
 */
public class IdeaItem {
    /** The key that identifies the idea across devices and on the idea service. */
    public String unique;
    /** The marked text. */
    public String summary;
    public String remark;
    /** The remark as it is shown; null to show the remark itself. */
    public String remarkFormat;

    public int likeNum;
    public boolean liked;
    public int level;
    public boolean isAuthor;
    public boolean is_vip;

    /** Another reader's idea: the writer and the circle topic it is posted in; null for the user's own. */
    public String userName;
    public String nickName;
    public String userIcon;
    public String avatarFrame;
    public String circleId;
    public String topicId;

    public String getId() {
        return unique;
    }

    public String getUnique() {
        return unique;
    }

    public String getCycleId() {
        return circleId;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getUserId() {
        // A null userName marks the user's own idea, whose writer is the signed-in account.
        return userName != null ? userName : Account.getInstance().getUserName();
    }

    public String getNickName() {
        // Another reader's nick may be empty, because optString gives "" when the field is
        // missing.
        return userName != null ? nickName : Account.getInstance().getNickname();
    }

    /** The avatar's frame. */
    public String getUserAvatarUrl() {
        return avatarFrame;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getRemark() {
        return remark;
    }

    public String getRemarkFormat() {
        return remarkFormat;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isOrthersIdea() {
        // The user's own ideas (null userName) and ideas carrying the user's own name are never
        // others' ideas.
        return userName != null && !userName.equals(Account.getInstance().getUserName());
    }

    /** Only the writer sees it; another reader's idea is public. */
    public boolean isPrivate() {
        return false;
    }

    /** The paragraph (its group) that the idea is on; -1 for a page idea. */
    public double getGroupId() {
        // Subclasses override this with their paragraph; IdeaItem itself reports a page idea.
        return -1;
    }

    public boolean isPercent() {
        // Tells a page idea by its class, not by getGroupId().
        return this instanceof PercentIdeaBean;
    }
}
