/*
 * Stand-in for the dictionary plug-in's dictionary ("plugin_dict2", the PluginRely.IDict that its
 * plugin.meta names): looks a word up in the plug-in's word list (words.txt in the plug-in's folder,
 * from stubs/server/data/plugins/plugin_dict2 through the plug-in's package) off the main thread and
 * answers on it: a Chinese word's pronunciation and meanings, an English word's phonetics, part of
 * speech and meanings; TranslateError (not found) for a word that isn't in the list.
 */
package com.torbedor.iReader.plugin.dict;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WordListDict implements PluginRely.IDict {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public String translateSupportBy() {
        return "释义由词典插件提供";
    }

    @Override
    public void translateWord(final String word, final TranslateWordListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DictParaphrasisInfo info = lookup(word);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info == null) {
                            listener.TranslateError();
                        } else {
                            listener.TranslateOk(info);
                        }
                    }
                });
            }
        }).start();
    }

    private static DictParaphrasisInfo lookup(String word) {
        try {
            for (String line : Files.readAllLines(Paths.get(PluginUtil.getPlugDir("plugin_dict2") + "words.txt"), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (f.length == 4 && word != null && f[0].equalsIgnoreCase(word.trim())) {
                    return entry(f[1], f[2], f[3].split("；"));
                }
            }
        } catch (IOException e) {
            // no word list: nothing is found
        }
        return null;
    }

    private static DictParaphrasisInfo entry(String pron, String part, String[] means) {
        DictParaphrasisInfo info = new DictParaphrasisInfo();
        if (part.isEmpty()) {
            DictParaphrasisInfo.CCSpell spell = new DictParaphrasisInfo.CCSpell();
            spell.mSpell = pron;
            spell.mMeans = means;
            spell.mWords = new String[means.length];
            info.mCCInfos = new DictParaphrasisInfo.CCMeanInfo[]{new DictParaphrasisInfo.CCMeanInfo()};
            info.mCCInfos[0].mSpells = new DictParaphrasisInfo.CCSpell[]{spell};
        } else {
            DictParaphrasisInfo.DictCxsInfo cx = new DictParaphrasisInfo.DictCxsInfo();
            cx.mCx = part;
            cx.mJxs = means;
            DictParaphrasisInfo.DictYbsInfo ybs = new DictParaphrasisInfo.DictYbsInfo();
            ybs.mKkFy = pron;
            ybs.mCxsInfo = new DictParaphrasisInfo.DictCxsInfo[]{cx};
            info.mYbsInfos = new DictParaphrasisInfo.DictYbsInfo[]{ybs};
        }
        return info;
    }
}
