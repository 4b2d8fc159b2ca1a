/*
 * Looks a word up by reading the dictionary file line by line and answers the listener on the
 * caller's thread, before translateWord returns. initDict must run first; until then every lookup
 * fails. The two search helpers URL-encode the keyword into fixed query addresses.
 */
package com.torbedor.iReader.dict;

import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's own dictionary lookup, used when no dictionary plug-in answers: the older plug-in's
 * dictionary file (dict.utf8.xdb in its folder), one entry a line, "word<TAB>spell<TAB>meaning".
 */
public class DictWrapper {
    private static String sDictFile;

    public static void initDict(String dir, boolean utf8) {
        sDictFile = dir + "dict.utf8.xdb";
    }

    /**
     * An entry's spell and meaning become a single CCSpell with one meaning and one empty example
     * word; a missing entry calls TranslateError instead.
     */
    public static void translateWord(String word, TranslateWordListener listener) {
        String[] entry = lookup(word);
        if (entry == null) {
            listener.TranslateError();
            return;
        }
        DictParaphrasisInfo.CCSpell spell = new DictParaphrasisInfo.CCSpell();
        spell.mSpell = entry[1];
        spell.mMeans = new String[]{entry[2]};
        spell.mWords = new String[]{""};
        DictParaphrasisInfo info = new DictParaphrasisInfo();
        info.mCCInfo = new DictParaphrasisInfo.CCMeanInfo();
        info.mCCInfo.mSpells = new DictParaphrasisInfo.CCSpell[]{spell};
        listener.TranslateOk(info);
    }

    /**
     * The file is scanned from the start on every call and the first line whose word matches
     * exactly, with case kept, wins. A null word, an uninitialised or absent file, or a read error
     * all give null.
     */
    private static String[] lookup(String word) {
        if (sDictFile == null || word == null || !new File(sDictFile).isFile()) {
            return null;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(sDictFile), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of 3 keeps any further tabs inside the meaning. A line with fewer than
                // two tabs gives fewer than three parts and is skipped.
                String[] parts = line.split("\t", 3);
                if (parts.length == 3 && parts[0].equals(word)) {
                    return parts;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    public static String generateBaikeSearchUrl(String keyword) {
        return "https://baike.baidu.com/search?word=" + Util.urlEncode(keyword);
    }

    public static String generateIcibaSearchUrl(String keyword) {
        return "https://www.iciba.com/word?w=" + Util.urlEncode(keyword);
    }
}
