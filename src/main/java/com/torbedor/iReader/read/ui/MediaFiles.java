package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** A book's embedded audio or video, as a file that the platform's players can open. */
final class MediaFiles {

    private MediaFiles() {
    }

    /** A path of the book's own (a file as it is, else a resource of the open book copied out). */
    static String toFile(String path, InputStream resource) {
        // An existing file is used where it lies, with no copy.
        if (new File(path).isFile()) {
            return path;
        }
        if (resource == null) {
            return null;
        }
        // The cache name comes from the path's hash, so the same path writes the same file again.
        // Two paths with equal hashes share one file.
        File out = new File(PATH.getCacheDir(), "media_" + Integer.toHexString(path.hashCode()));
        // Try-with-resources closes both the resource and the output, also on failure.
        try (InputStream in = resource; OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
