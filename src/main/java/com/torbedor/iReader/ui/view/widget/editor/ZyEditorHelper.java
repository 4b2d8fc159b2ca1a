package com.torbedor.iReader.ui.view.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutConfig;
import com.vellelor.iReader.shiguang.R;

/** The editor's shared state (the keyboard's height) and checks, and the interfaces its hosts implement. */
public class ZyEditorHelper {
    private static final String KEY_KEYBOARD_HEIGHT = "zyeditor_keyboard_height";

    /** Told when the keyboard first shows (the height left above the bar, and the keyboard's) and when the editor hides. */
    public interface IUIListener {
        void show(int visibleHeight, int keyboardHeight);

        void hide();
    }

    /** The host's part: take the submitted text (its formatted form), and give an image or a book to insert. */
    public interface IInteractListener {
        void submit(ZyEditorView view, String text);

        void insertImg(ZyEditorView view);

        /** bookIds: the ids of the books already in the text, comma separated. */
        void insertBook(ZyEditorView view, String bookIds);
    }

    /** An emoticon as the text keeps it. */
    public static class EmotSaveFormat {
        public int emotId;
        public int packId;
        public String name;
        public int width;
        public int height;
        public int type;
        public String strChar;
    }

    /** The last keyboard height seen; the emoticon panel's default height until one is seen. */
    public static int getKeyboardHeight() {
        // The height is in pixels. Until a height is saved, this returns the panel's default of
        // 240dp.
        return SPHelper.getInstance().getInt(KEY_KEYBOARD_HEIGHT, EmotLayoutConfig.sDefaultHeight);
    }

    public static void setKeyboardHeight(int height) {
        SPHelper.getInstance().setInt(KEY_KEYBOARD_HEIGHT, height);
    }

    public static int getNavigationHeight(Context context) {
        // Returns 0 when the context isn't an Activity.
        return context instanceof Activity ? Util.getBottomStatusHeight((Activity) context) : 0;
    }

    public static boolean isLandscape() {
        return APP.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Whether there is a network; says so when there is none. */
    public static boolean checkNet() {
        // A net type of -1 is treated as no network.
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            APP.showToast(R.string.tip_net_error);
            return false;
        }
        return true;
    }

    /** Whether the tapped emoticon may go into the text (all of the plain set may). */
    public static boolean checkItemClick(EmotPackInfo packInfo, EmotInfo info, String bookId, String bookName, int entrance) {
        // Only the pack, the emoticon and its characters are checked. The book and entrance don't
        // affect the result.
        return packInfo != null && info != null && info.sticker_str != null;
    }

    /** The editor's formatted text as styled text (emoticons are characters, so they need nothing). */
    public static Spanned fromHtml(String html) {
        // A null html is treated as empty. The one-argument fromHtml uses the legacy mode, as
        // loadCache does.
        return Html.fromHtml(html == null ? "" : html);
    }

    // ---- a book's notes ----

    /** The editor's formatted text as plain text (its emoticons are characters and stay). */
    public static String fromHtmlOnlyHandleEmot(String html) {
        // The trim drops the line feeds that fromHtml puts after paragraphs.
        return fromHtml(html).toString().trim();
    }
}
