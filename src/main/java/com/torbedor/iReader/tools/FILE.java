package com.torbedor.iReader.tools;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FILE {

    public static boolean isExist(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    /** The file's length, 0 when there is none. */
    public static long getSize(String path) {
        // Directories and missing files both give 0.
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    /** Reads len bytes at offset into buf at bufOffset; false when the file is shorter or unreadable. */
    public static boolean readData(String path, long offset, int len, byte[] buf, int bufOffset) {
        // readFully throws at the end of the file, so a file shorter than offset + len reports
        // false. In that case buf may be partly filled.
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(offset);
            f.readFully(buf, bufOffset, len);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes the stream to the file (parents made) and closes it; the bytes written, -1 on failure. */
    public static long copy(InputStream in, String path) {
        File f = new File(path);
        // A bare file name has no parent directory to create.
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        long total = 0;
        try (FileOutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            // The loop stops at the end of the stream (-1). A read of 0 only happens for an empty
            // buffer.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
            }
        } catch (IOException e) {
            // On failure, a partly written file stays at path.
            return -1;
        } finally {
            // The input is closed on success and on failure alike, so the caller must not use it
            // afterwards.
            close(in);
        }
        return total;
    }

    /** Moves the file, replacing what stands at the target. */
    public static boolean rename(String from, String to) {
        File dst = new File(to);
        // The target is removed first because renameTo does not replace an existing file on every
        // platform. If the rename then fails, the old target is already gone.
        dst.delete();
        return new File(from).renameTo(dst);
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    // ---- the bookshelf ----

    /** The file's name without its directory and its extension: "/a/b/book.txt" gives "book". */
    public static String getNameNoPostfix(String path) {
        if (path == null) {
            return "";
        }
        // Without a slash, lastIndexOf gives -1 and the whole path is the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot: ".nomedia" stays ".nomedia". "a.b.txt" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The folder part of a file's path, with its trailing separator ("" when it has none). */
    public static String getPath(String pathName) {
        // "a/b.txt" gives "a/", and "b.txt" or null gives "".
        int end = pathName == null ? -1 : pathName.lastIndexOf('/');
        return end < 0 ? "" : pathName.substring(0, end + 1);
    }

    // The comic reader's menu.
    /** The file's text (UTF-8), null when it can't be read. */
    public static String read(String path) {
        try {
            // Only IOException is caught, so a missing or unreadable file gives null.
            return new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        try {
            java.io.File file = new java.io.File(path);
            // The path needs a directory part, because getParentFile() is null for a bare name.
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- a book's notes ----

    public static boolean isDirExist(String path) {
        return path != null && new java.io.File(path).isDirectory();
    }

    public static boolean createDir(String path) {
        // Also returns false when the directory already exists.
        return new java.io.File(path).mkdirs();
    }
}
