// Stand-in for the native engine's file and data helpers (JNI.Common): CRC-framed files (the data, then its
// CRC-16 in two bytes) and a reversible scramble of a buffer under an int key.
package com.torbedor.iReader.JNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class Common {

    /** Writes len bytes and their CRC; 0, or -1 when the file cannot be written. */
    public static int FileSaveDataCRC(String path, byte[] data, int len) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        int crc = crc16(data, len);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, len);
            out.write(crc >> 8);
            out.write(crc & 0xff);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Reads len bytes into data; the number read, or -1 when the file is missing or its CRC is wrong. */
    public static int FileLoadDataCRC(String path, byte[] data, int len) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            if (f.length() != len + 2) {
                return -1;
            }
            f.readFully(data, 0, len);
            int crc = (f.read() << 8) | f.read();
            return crc == crc16(data, len) ? len : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** XORs the buffer with a stream drawn from the key; DataDecode undoes it. */
    public static void DataEncode(byte[] data, int len, int key) {
        int x = key == 0 ? 0x9e3779b9 : key;
        for (int i = 0; i < len; i++) {
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            data[i] ^= (byte) x;
        }
    }

    public static void DataDecode(byte[] data, int len, int key) {
        DataEncode(data, len, key);
    }

    private static int crc16(byte[] data, int len) {
        int crc = 0xffff;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }
}
