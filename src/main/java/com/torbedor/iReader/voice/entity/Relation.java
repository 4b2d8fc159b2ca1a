package com.torbedor.iReader.voice.entity;

/** A narrated (audio) edition related to a book: its id, name and the chapter it starts at. */
public class Relation {
    /**
     * Plain fields with no checks; an unset int reads 0.
     */
    public int bookId;
    public int audioId;
    public String audioName;
    public int chapterId;
}
