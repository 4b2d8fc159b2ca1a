package com.torbedor.iReader.Platform.Share;

import java.util.ArrayList;
import java.util.List;

/** A note (an excerpt and its idea) to share as a card, with its book and the card's image once drawn. */
public class MessageReqNote {
    public String mTitle;
    /** The excerpt. */
    public String mContent;
    /** The reader's idea on it. */
    public String mIdea;
    public String mPos;
    public String mType;
    public String mUrl;

    public UIShareCard.ShareContentType mShareType;
    public String mBookName;
    public String mAuthor;
    public String mBookId;
    public String mChapterId;
    public boolean isHideEdit;
    /** The cover's file. */
    public String mIconPath;
    /** The cover's address; in a request built from a card, the card image's file. */
    public String mImageURL;
    /** 2 is a private note, whose idea the server checks before it is shown. */
    public int mNoteType;
    /** The tracking records of the share. */
    public final List<String> mExtras = new ArrayList<>();

    public MessageReqNote(String title, String content, String idea, String pos, String type, String url) {
        mTitle = title;
        mContent = content;
        mIdea = idea;
        mPos = pos;
        mType = type;
        mUrl = url;
    }

    public void add(String extra) {
        mExtras.add(extra);
    }
}
