/*
 * Stand-in for the native engine's file and data helpers (JNI.Common, a C library that these
 * machines lack): CRC-framed data files and the light data scrambling of the account store,
 * written in Java.
 */
package com.torbedor.iReader.JNI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class Common {

    private static int crc16(byte[] data, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, len);
        return (int) (crc.getValue() & 0xffff);
    }

    /** Writes len bytes of data and a 2-byte check after them; the bytes written, or -1. */
    public static int FileSaveDataCRC(String path, byte[] data, int len) {
        int crc = crc16(data, len);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data, 0, len);
            out.write(crc >> 8);
            out.write(crc & 0xff);
            return len + 2;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads len bytes into data and checks them against the 2-byte check after them; len, or -1. */
    public static int FileLoadDataCRC(String path, byte[] data, int len) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.readFully(data, 0, len);
            int crc = (f.readUnsignedByte() << 8) | f.readUnsignedByte();
            return crc == crc16(data, len) ? len : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Scrambles the first len bytes in place with a stream from key. */
    public static void DataEncode(byte[] data, int len, int key) {
        scramble(data, len, key);
    }

    /** Undoes DataEncode with the same key. */
    public static void DataDecode(byte[] data, int len, int key) {
        scramble(data, len, key);
    }

    private static void scramble(byte[] data, int len, int key) {
        int k = key;
        for (int i = 0; i < len; i++) {
            k = k * 1103515245 + 12345;
            data[i] ^= (byte) (k >>> 16);
        }
    }
}
