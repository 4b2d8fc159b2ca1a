// Stand-in for the native engine's base class (JNI.core): the statics shared by every engine
// instance (positions, the info bar's time and power, the touch slop, simplified/traditional
// conversion, DRM clock) and what each engine answers about its pages (galleries). LayoutCore is the
// engine itself.
//
// A position is "<chapter>,<offset>": the 0-based chapter index and the offset of a character in the
// chapter's text (as BookSource gives it); "T<chapter>,<offset>" is a temporary position, one that
// stands for a chapter not yet laid out (an online chapter not downloaded).
package com.torbedor.iReader.JNI;

import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class core {

    protected static volatile int sMinMoveDistance = 20;
    protected static volatile String sInfoTime = "";
    protected static volatile float sInfoPower = -1;
    protected static volatile String sDictPath;
    /** Seconds: the clock that DRM tokens are checked against (server time, else the phone's). */
    protected static volatile long sDrmTime;

    public static String createPosition(int chapIndex, int offset, boolean isTemp) {
        if (chapIndex < 0 || offset < 0) {
            return null;
        }
        return (isTemp ? "T" : "") + chapIndex + "," + offset;
    }

    /** The 0-based chapter of a position; 0 for one that does not parse. */
    public static int getPositionChapIndex(String position) {
        int[] p = parsePosition(position);
        return p == null ? 0 : p[0];
    }

    /** The character offset in its chapter of a position; 0 for one that does not parse. */
    public static int getPositionOffset(String position) {
        int[] p = parsePosition(position);
        return p == null ? 0 : p[1];
    }

    public static boolean isTempPosition(String position) {
        return position != null && position.startsWith("T") && parsePosition(position) != null;
    }

    /** Negative, 0 or positive as a comes before, at or after b; a position that does not parse comes first. */
    public static int comparePosition(String a, String b) {
        int[] pa = parsePosition(a);
        int[] pb = parsePosition(b);
        if (pa == null || pb == null) {
            return pa == null ? (pb == null ? 0 : -1) : 1;
        }
        return pa[0] != pb[0] ? Integer.compare(pa[0], pb[0]) : Integer.compare(pa[1], pb[1]);
    }

    protected static int[] parsePosition(String position) {
        if (position == null) {
            return null;
        }
        String s = position.startsWith("T") ? position.substring(1) : position;
        int comma = s.indexOf(',');
        if (comma <= 0) {
            return null;
        }
        try {
            int chap = Integer.parseInt(s.substring(0, comma).trim());
            int off = Integer.parseInt(s.substring(comma + 1).trim());
            return chap < 0 || off < 0 ? null : new int[]{chap, off};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Converts between simplified (mode 0) and traditional (mode 1) Chinese, through the platform's
     * ICU transliterator; the text is given back as it is when the platform has no such rule.
     */
    public static String convertStrFanJian(String text, int mode) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            return android.icu.text.Transliterator.getInstance(mode == 1 ? "Hans-Hant" : "Hant-Hans").transliterate(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The shortest move, in pixels, that counts as a swipe. */
    public static void setMinMoveDistance(int distance) {
        sMinMoveDistance = Math.max(1, distance);
    }

    /** The time shown in every engine's info bar. */
    public static void setInformationTimeStatic(String time) {
        sInfoTime = time == null ? "" : time;
    }

    /** The battery level (0..1) shown in every engine's info bar. */
    public static void setInformationPowerStatic(float power) {
        sInfoPower = power;
    }

    /** The dictionary file used to look words up. */
    public static void setDictPath(String path) {
        sDictPath = path;
    }

    /** Sets the DRM clock from a server time stamp (seconds); 0, or -1 when it does not parse. */
    public static int setMemTime(String timeStamp) {
        try {
            long t = Long.parseLong(timeStamp.trim());
            if (t <= 0) {
                return -1;
            }
            sDrmTime = t;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Sets the DRM clock from the phone's time (seconds); 0, or -1 for a time before 2000. */
    public static int setPhoneCurtTime(long seconds) {
        if (seconds < 946684800L) {
            return -1;
        }
        sDrmTime = seconds;
        return 0;
    }

    /**
     * The version of a serialized-epub public resource package: the number in its "version" entry,
     * 0 when the file or the entry is missing.
     */
    public static int getSerialEpubPubResVersion(String path) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry e = zip.getEntry("version");
            if (e == null) {
                return 0;
            }
            byte[] b = new byte[(int) Math.min(32, e.getSize() < 0 ? 32 : e.getSize())];
            int n = zip.getInputStream(e).read(b);
            return n <= 0 ? 0 : Integer.parseInt(new String(b, 0, n, "UTF-8").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The gallery (a run of images with titles) with the given id on the current page; null when
     * the page has none. The engine lays out text only, so its pages hold no galleries.
     */
    public JNIGalleryImageInfo getCurGalleryInfo(int id) {
        return null;
    }

    private final HashMap<Integer, Integer> mGalleryIndexes = new HashMap<>();

    /** The image that a gallery shows (kept across pages). */
    public void setGalleryIndex(int galleryId, int index) {
        mGalleryIndexes.put(galleryId, index);
    }

    public int getGalleryIndex(int galleryId) {
        Integer i = mGalleryIndexes.get(galleryId);
        return i == null ? 0 : i;
    }

    /** Draws the page again; relayout: lays the book out again first. */
    public abstract void onRefreshPage(boolean relayout);

    /**
     * A resource of the book (an image) as a stream that can be reset; a file path outside the
     * book is read from the disk. Null when there is no such resource (the engine's signature may throw).
     */
    public InputStream createResStream(String path) throws IOException {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return new ByteArrayInputStream(readAll(in));
        } catch (IOException e) {
            return null;
        }
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
