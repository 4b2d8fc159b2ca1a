package com.torbedor.iReader.tools;

import java.io.File;
import java.io.RandomAccessFile;

public class FILE {

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /** The file's length, 0 when there is none. */
    public static long getSize(String path) {
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    /** Reads len bytes at offset into buf at bufOffset; false when the file is shorter or unreadable. */
    public static boolean readData(String path, long offset, int len, byte[] buf, int bufOffset) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(offset);
            f.readFully(buf, bufOffset, len);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
