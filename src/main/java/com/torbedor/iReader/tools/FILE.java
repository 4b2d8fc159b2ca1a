package com.torbedor.iReader.tools;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** File helpers; failures come back as false, -1 or 0 rather than exceptions. */
public class FILE {

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /** The file's length in bytes, 0 when it is missing. */
    public static long getSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** Copies the stream into the file (made with its directory); the bytes copied, or -1. */
    public static long copy(InputStream in, String path) {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        long total = 0;
        try (FileOutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
            }
        } catch (IOException e) {
            return -1;
        } finally {
            close(in);
        }
        return total;
    }

    /** Moves from to to, replacing to. */
    public static boolean rename(String from, String to) {
        File dst = new File(to);
        dst.delete();
        return new File(from).renameTo(dst);
    }

    /** Reads len bytes at offset of the file into buf at bufOffset; false when they aren't all there. */
    public static boolean readData(String path, long offset, int len, byte[] buf, int bufOffset) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(offset);
            f.readFully(buf, bufOffset, len);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
