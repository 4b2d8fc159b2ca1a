package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

/** A note's button pressed in the notes list: 1 delete, 2 edit the remark, 3 share. */
public interface NoteEventListener {
    /**
     * eventType is one of 1, 2 or 3, as listed above.
     */
    void onNoteEvent(LocalIdeaBean note, int eventType);
}
