/*
 * Sends editor click events through PluginRely.clickEvent. Each event is a string map built by
 * click with page type, block type, entrance and in-book flag. The style, bold, red and insert
 * clicks always send entrance 1 and in_book 0.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import java.util.HashMap;
import java.util.Map;

/** The editor's clicks, reported to the tracking service with the entrance they happened in. */
public class EditorStats {

    private static void click(String block, int entrance, boolean inBook, String content) {
        // Example: onEmotClick(2, true, info) sends entrance "2", in_book "1" and content set to
        // the emoticon's name; a null content is left out.
        Map<String, String> args = new HashMap<>();
        args.put("page_type", "editor");
        args.put("block_type", block);
        args.put("entrance", String.valueOf(entrance));
        args.put("in_book", inBook ? "1" : "0");
        if (content != null) {
            args.put("content", content);
        }
        PluginRely.clickEvent(args, true, null);
    }

    public static void onEditorShow(int entrance, boolean inBook) {
        // The flag is static and shared through EditorViewStats, so only the first show after
        // resetUiState is reported.
        if (!EditorViewStats.sShowReported) {
            EditorViewStats.sShowReported = true;
            click("show", entrance, inBook, null);
        }
    }

    public static void onSwitchEmot(int entrance, boolean inBook) {
        click("emot_panel", entrance, inBook, null);
    }

    public static void onEmotClick(int entrance, boolean inBook, EmotInfo info) {
        click("emot", entrance, inBook, info == null ? null : info.name);
    }

    public static void onSubmitClick(int entrance, boolean inBook) {
        click("submit", entrance, inBook, null);
    }

    public static void onStyleClick() {
        click("style", 1, false, null);
    }

    public static void onBoldClick() {
        click("bold", 1, false, null);
    }

    public static void onRedClick() {
        click("red", 1, false, null);
    }

    public static void onInsertBookClick() {
        click("insert_book", 1, false, null);
    }

    public static void onInsertImgClick() {
        click("insert_img", 1, false, null);
    }
}
