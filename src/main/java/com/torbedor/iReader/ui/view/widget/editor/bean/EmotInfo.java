package com.torbedor.iReader.ui.view.widget.editor.bean;

/** One emoticon of a pack: its id, name and the characters it writes into the text. */
public class EmotInfo {
    public int id;
    public String name;
    /**
     * Inserted into the text as it is. checkItemClick refuses an emoticon whose value is null.
     */
    public String sticker_str;
}
