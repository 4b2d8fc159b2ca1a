// Stand-in for the native engine's error record (JNI.engine.ZLError): the code and text of the last
// failure of an open or a chapter append.
package com.torbedor.iReader.JNI.engine;

public class ZLError {
    /** The book file is missing or unreadable. */
    public static final int FILE_NOT_FOUND = 201;
    /** The file is not a format the engine reads (.txt or .epub). */
    public static final int UNSUPPORTED = 202;
    /** The file was read but holds no text. */
    public static final int EMPTY_BOOK = 203;
    /** The file is broken (a zip or package that does not parse). */
    public static final int BAD_FORMAT = 204;
    /** A chapter file to append is missing. */
    public static final int CHAPTER_MISSING = 205;

    public int code;
    public String msg = "";

    public ZLError() {
    }

    public ZLError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    void set(ZLError other) {
        code = other.code;
        msg = other.msg;
    }

    @Override
    public String toString() {
        return "code=" + code + ",msg=" + msg;
    }
}
