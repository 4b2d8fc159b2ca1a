/*
 * Walks the font's table directory to find the "name" table, then walks that table's records. It
 * returns the first family-name record, decoded by its platform. A read failure, or a font with no
 * such record, falls through to the file-name fallback.
 */
package com.torbedor.iReader.read.Font;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Reads a TrueType/OpenType font's family name from its "name" table. */
public class FontNameResolver {

    /** The family name (name id 1), or the file's name without its extension when none is found. */
    public String resolve(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            // numTables follows the 4-byte sfnt version, and the 16-byte table records begin at
            // byte 12.
            f.seek(4);
            int numTables = f.readUnsignedShort();
            for (int i = 0; i < numTables; i++) {
                f.seek(12 + 16L * i);
                byte[] tag = new byte[4];
                f.readFully(tag);
                // Skips the checksum. The offset is masked to unsigned so that large offsets don't
                // turn negative.
                f.readInt();
                long offset = f.readInt() & 0xffffffffL;
                if (!"name".equals(new String(tag, StandardCharsets.US_ASCII))) {
                    continue;
                }
                // Skips the format field. The string storage offset is counted from the table's
                // start.
                f.seek(offset + 2);
                int count = f.readUnsignedShort();
                long strings = offset + f.readUnsignedShort();
                for (int j = 0; j < count; j++) {
                    // Each 12-byte record holds the platform, encoding, language, name id, length
                    // and string offset.
                    f.seek(offset + 6 + 12L * j);
                    int platform = f.readUnsignedShort();
                    f.readUnsignedShort();
                    f.readUnsignedShort();
                    int nameId = f.readUnsignedShort();
                    int length = f.readUnsignedShort();
                    int strOffset = f.readUnsignedShort();
                    if (nameId != 1) {
                        continue;
                    }
                    byte[] buf = new byte[length];
                    f.seek(strings + strOffset);
                    f.readFully(buf);
                    // Unicode (0) and Windows (3) strings are UTF-16BE. Any other platform is read
                    // as single-byte Latin-1.
                    boolean utf16 = platform == 0 || platform == 3;
                    return new String(buf, utf16 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                }
            }
        } catch (Exception e) {
            // not a readable font: the file name stands in
        }
        String name = new File(path).getName();
        // dot > 0 keeps a name that starts with a dot, such as ".ttf", whole.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
