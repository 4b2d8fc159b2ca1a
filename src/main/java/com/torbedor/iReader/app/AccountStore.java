package com.torbedor.iReader.app;

import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A backup of the session token beside the preferences: one file per slot in the backup directory. */
public class AccountStore {

    private static File file(int slot) {
        return new File(PATH.getBackupDir() + "token" + slot + ".dat");
    }

    public static synchronized void saveToken(int slot, String token) {
        try (FileOutputStream out = new FileOutputStream(file(slot))) {
            out.write(token == null ? new byte[0] : token.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized boolean hasToken(int slot) {
        return file(slot).length() > 0;
    }

    public static synchronized String loadToken(int slot) {
        File f = file(slot);
        int len = (int) f.length();
        byte[] data = new byte[len];
        if (len == 0 || !FILE.readData(f.getAbsolutePath(), 0, len, data, 0)) {
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public static synchronized void clearToken(int slot) {
        FILE.delete(file(slot).getAbsolutePath());
    }
}
