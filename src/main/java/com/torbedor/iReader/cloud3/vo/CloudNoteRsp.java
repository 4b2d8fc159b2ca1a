package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import java.util.ArrayList;

/**
 * A book's notes: where it was last read, on which device and when, and its highlights (with their
 * remarks) and page ideas, as its notes list shows them.
 */
public class CloudNoteRsp {
    public String readPosition;
    public String deviceName;
    public long timestamp;

    public String bookName;
    /** The book's key, which its highlights' keys start with (notesync.HighLightKeyUtil). */
    public String cliResType;
    /**
     * BookNotePresenter never leaves these null, and removes a deleted note from them.
     */
    public ArrayList<BookHighLight> highLightList;
    public ArrayList<PercentIdeaBean> percentIdeaList;
}
