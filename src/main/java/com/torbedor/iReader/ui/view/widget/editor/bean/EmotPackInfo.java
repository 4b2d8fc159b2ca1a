package com.torbedor.iReader.ui.view.widget.editor.bean;

import java.util.ArrayList;
import java.util.List;

/** A pack of emoticons: its id, type, the size its emoticons show at and the emoticons. */
public class EmotPackInfo {
    public int id;
    public int type;
    public int show_width;
    public int show_height;
    /**
     * Starts empty, so a new pack can be looped over without a null check.
     */
    public List<EmotInfo> emots = new ArrayList<>();
}
