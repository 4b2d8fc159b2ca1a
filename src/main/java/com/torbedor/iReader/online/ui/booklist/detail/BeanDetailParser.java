/*
 * Turns the server's JSON into BeanDetail and book beans: parseDetail reads one detail object,
 * while parseBooks and parseReplenishBooks each walk an array and share read for the fields common
 * to AbsBeanDetail.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the server's book-list detail and book pages. */
public class BeanDetailParser {

    public static BeanDetail parseDetail(JSONObject body) throws JSONException {
        BeanDetail detail = new BeanDetail();
        // Only the id is required: getString throws JSONException when it is missing, while every
        // other field falls back to an empty string or 0.
        detail.mBeanUpdate.mId = body.getString("id");
        detail.mBeanUpdate.mName = body.optString("name");
        detail.mBeanUpdate.mDescription = body.optString("description");
        // The two book lists and mTotalRepNum are not set here, so the lists stay null.
        detail.mBeanUpdate.mTotalBookCount = body.optInt("total");
        detail.mBeanUpdate.mCanAdd = body.optString("can_add");
        detail.mBeanUpdate.mIsPublic = body.optString("is_public");
        detail.mType = body.optInt("type");
        detail.mStatus = body.optString("status");
        detail.mTag = body.optString("tags");
        detail.mCreateTime = body.optString("create_time");
        detail.mUpdateTime = body.optString("update_time");
        detail.mUserName = body.optString("user_name");
        detail.mUserNick = body.optString("user_nick");
        detail.mUserLevel = body.optString("user_level");
        detail.mAvatarUrl = body.optString("avatar");
        detail.mCommentNum = body.optInt("comment_num");
        detail.mFavNum = body.optInt("fav_num");
        detail.mLikeNum = body.optInt("like");
        detail.mFavAble = body.optString("favorite_able");
        detail.mLikeAble = body.optString("likable");
        return detail;
    }

    public static ArrayList<AbsBeanDetail> parseBooks(JSONArray array) throws JSONException {
        ArrayList<AbsBeanDetail> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An element that is not an object throws and fails the whole page, not only that
            // book.
            JSONObject o = array.getJSONObject(i);
            BeanDetailBook book = new BeanDetailBook();
            read(book, o);
            // The owner's note; the book's temp starts unchanged.
            book.mBookIntruduce = o.optString("description");
            book.mLikeNum = o.optInt("like");
            book.mLikeAble = o.optString("likable");
            list.add(book);
        }
        return list;
    }

    public static ArrayList<AbsBeanDetail> parseReplenishBooks(JSONArray array) throws JSONException {
        ArrayList<AbsBeanDetail> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            BeanReplenishBook book = new BeanReplenishBook();
            read(book, o);
            // book_id wins over id when present: {"id":"7","book_id":"42"} gives 42, and
            // {"id":"7"} keeps 7.
            book.mBookId = o.optString("book_id", book.mBookId);
            book.mCommentId = o.optString("cmnt_id");
            book.mNickName = o.optString("nick_name");
            // Added books carry their count under like_num, list books under like.
            book.mLikeNum = o.optInt("like_num");
            list.add(book);
        }
        return list;
    }

    /**
     * Missing keys become empty strings.
     */
    private static void read(AbsBeanDetail book, JSONObject o) {
        book.mBookId = o.optString("id");
        book.mBookName = o.optString("name");
        book.mAuthor = o.optString("author");
        book.mBookCoverUrl = o.optString("cover");
    }
}
