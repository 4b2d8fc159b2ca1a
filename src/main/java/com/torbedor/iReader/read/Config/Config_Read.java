/*
 * Holds every reader setting as a public field, filled once by the constructor from SPHelper and,
 * for the auto-scroll mode only, from the separate ReadSetting preferences file, with a default
 * for each key that has no stored value. Each change method sets its field and then writes the
 * same key, so the next construction reads the new value back; assigning a field directly skips
 * that write. Theme colours come from the THEMES table or, for the user's theme, from the
 * UserStoreConfig that ConfigMgr shares, and saveColors keeps the two in step. getEnableFlag and
 * buildRenderConfig turn the fields into what the layout engine reads.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/** The reader's settings; each change is kept in the app's preferences (SPHelper). */
public class Config_Read {
    /**
     * If one of these keys is renamed, the value stored under the old name is no longer read and
     * the constructor falls back to the default.
     */
    static final String KEY_SCREEN_DIRECTION = "read_screen_direction";
    static final String KEY_BOOK_EFFECT_MODE = "read_book_effect_mode";
    static final String KEY_ENABLE_TWO_PAGE = "read_enable_two_page";
    static final String KEY_IS_V_LAYOUT = "read_is_v_layout";

    /** 0: portrait, 1: landscape. */
    public int mScreenDirection;
    /** The page-turn effect, one of the pageturn_effect_*_value strings. */
    public int mBookEffectMode;
    /**
     * Adds FLAG_TWO_PAGE to getEnableFlag when true.
     */
    public boolean mEnableTwoPage;
    /** Vertical (top-to-bottom, right-to-left) text layout. */
    public boolean mIsVLayout;

    /**
     * Package-private so that ConfigMgr.getReadConfig makes the instance. The four page settings
     * are read here and every other setting is read in load(sp).
     */
    Config_Read() {
        SPHelper sp = SPHelper.getInstance();
        mScreenDirection = sp.getInt(KEY_SCREEN_DIRECTION, 0);
        // Java evaluates the arguments before getInt runs, so the resource string is parsed on
        // every construction, even when a value is stored. Integer.parseInt throws
        // NumberFormatException if that text is not an integer.
        mBookEffectMode = sp.getInt(KEY_BOOK_EFFECT_MODE,
                Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        mEnableTwoPage = sp.getBoolean(KEY_ENABLE_TWO_PAGE, false);
        mIsVLayout = sp.getBoolean(KEY_IS_V_LAYOUT, false);
        load(sp);
    }

    /**
     * The direction is stored unchecked. ReadLayout.load only widens the side margins when the
     * value is 1, so any other value is laid out as portrait.
     */
    public void changeScreenDirctionTo(int direction) {
        mScreenDirection = direction;
        SPHelper.getInstance().setInt(KEY_SCREEN_DIRECTION, direction);
    }

    /**
     * Stored as given, with no check against the known effect values.
     */
    public void changeTurnBookEffectTo(int effectMode) {
        mBookEffectMode = effectMode;
        SPHelper.getInstance().setInt(KEY_BOOK_EFFECT_MODE, effectMode);
    }

    public void enableTwoPage(boolean enable) {
        mEnableTwoPage = enable;
        SPHelper.getInstance().setBoolean(KEY_ENABLE_TWO_PAGE, enable);
    }

    /**
     * Only this flag and its key change here; nothing else is recomputed.
     */
    public void changeHVLayout(boolean vertical) {
        mIsVLayout = vertical;
        SPHelper.getInstance().setBoolean(KEY_IS_V_LAYOUT, vertical);
    }

    // The reading settings that the reader's windows change (ConfigChanger), kept the same way.

    public enum ReadMode {
        /**
         * Stored by ordinal under "read_mode" (Read is 0, Scroll is 1), so reordering these
         * constants changes what values that are already stored mean.
         */
        Read, Scroll
    }

    public static final String DEFAULT_THEME = "theme_bg_default";
    /**
     * isNightMode treats any theme name that starts with this text as night.
     */
    public static final String NIGHT_THEME = "theme_bg_yejian";
    public static final String DEFAULT_STYLE = "style_normal";

    /** Bits of getEnableFlag(), which the layout engine reads. */
    public static final int FLAG_TOP_INFOBAR = 1;
    /**
     * Each flag is a distinct power of two, so they combine without overlap. For example, top
     * infobar plus two pages gives 1|8 = 9.
     */
    public static final int FLAG_BOTTOM_INFOBAR = 2;
    public static final int FLAG_POSITION_BY_PAGE = 4;
    public static final int FLAG_TWO_PAGE = 8;
    public static final int FLAG_FULLSCREEN_NEXT_PAGE = 16;

    /** The built-in themes: name, title, background colour, text colour. */
    static final Object[][] THEMES = {
            {DEFAULT_THEME, "默认", 0xFFF5EFDC, 0xFF333333},
            {"theme_bg_green", "护眼", 0xFFCCE8CF, 0xFF2E3D2F},
            {"theme_bg_blue", "清新", 0xFFDCE7F2, 0xFF263340},
            {NIGHT_THEME, "夜间", 0xFF1E1E1E, 0xFF6B6B6B},
            {ReadStyle.USER, "自定义", 0, 0}};

    /**
     * Names a THEMES entry or ReadStyle.USER. A name that matches no built-in entry gets the
     * default theme's colours from themeColors.
     */
    public String mUseTheme;
    /**
     * The style and layout names are matched against ReadStyle.NAMES. ReadStyle.load and
     * ReadLayout.load use the "normal" values for any name that does not match.
     */
    public String mUseStyle;
    public String mUseLayout;
    public String mReadNightTheme;
    /**
     * Kept in step with mUseStyle by load and changeStyleTo. The spacing change methods edit this
     * object directly.
     */
    public ReadStyle mRead_Style;
    /**
     * The colours in use. They are copied from the theme when it changes, and the change methods
     * below can then edit them on their own.
     */
    public int mBgColor;
    public int mFontColor;
    public boolean mUseBgImg;
    public String mBgImgPath;
    public String mFontFamily;
    public String mFontEnFamily;
    /** The text size in pixels. */
    public int mFontSize;
    /** Traditional Chinese (true) or simplified. */
    public boolean mLanguage;
    /**
     * Set from the stored ordinal in load.
     */
    public ReadMode mReadMode;
    public boolean mProtectEyes;
    /** Brightness in 0..1 for the day and the night themes, used when the automatic brightness is off. */
    public float mBrightness;
    public float mBrightnessForNight;
    public boolean mEnableAutoBrightness;
    public boolean mEnableAutoBrightnessForNight;
    /**
     * Kept in the ReadSetting file, not in SPHelper, in both load and changeAutoScrollModeTo.
     */
    public int mAutoScrollMode;
    /** 1 (fastest) to 100 (slowest). */
    public int mAutoScrollSpeed;
    public boolean mEnableShowSysBar;
    public boolean mEnableShowTopInfobar;
    public boolean mEnableShowBottomInfobar;
    public boolean mEnableShowImmersive;
    public boolean mEnableFullScreenNextPage;
    public boolean mEnableShowPositionByPage;
    public boolean mEnableSendIdeaOnlyForself;
    public boolean mEnableEpubChangeFont;
    public int mCustomReadProgressMode;
    /** The gap between the two pages of a spread, in dip. */
    public int mMiddleRidgeWidth;
    /** Minutes of reading before the rest reminder; 0 is off. */
    public int mRestMindTime;
    /**
     * The L and O voice fields are stored under the local and online voice keys.
     */
    public int mTTSMode;
    public int mTTSSpeed;
    public String mTTSVoiceL;
    public String mTTSVoiceO;

    /** The reader's own settings file, where the auto-scroll window reads its mode. */
    static final String READ_SETTING = "ReadSetting";
    /**
     * The only key this class reads or writes in the ReadSetting file.
     */
    static final String KEY_AUTO_SCROLL_MODE = "AutoScrollMode";

    /**
     * Opens the app-private preferences file named READ_SETTING, which is separate from SPHelper's
     * store.
     */
    private static android.content.SharedPreferences readSetting() {
        return APP.getAppContext().getSharedPreferences(READ_SETTING, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Order matters here. mUseStyle must be set before ReadStyle.load, and mUseTheme before
     * themeColors, because each later line reads the earlier field.
     */
    private void load(SPHelper sp) {
        mUseTheme = sp.getString("read_use_theme", DEFAULT_THEME);
        mUseStyle = sp.getString("read_use_style", DEFAULT_STYLE);
        mUseLayout = sp.getString("read_use_layout", DEFAULT_STYLE);
        mReadNightTheme = sp.getString("read_night_theme", NIGHT_THEME);
        mRead_Style = ReadStyle.load(mUseStyle);
        int[] colors = themeColors(mUseTheme);
        // A stored colour wins, and the theme's colour is only the default. For example, on
        // "theme_bg_green" with nothing stored, the background is 0xFFCCE8CF and the text is
        // 0xFF2E3D2F.
        mBgColor = sp.getInt("read_bg_color", colors[0]);
        mFontColor = sp.getInt("read_font_color", colors[1]);
        mUseBgImg = sp.getBoolean("read_use_bg_img", false);
        mBgImgPath = sp.getString("read_bg_img", "");
        mFontFamily = sp.getString("read_font_family", "");
        mFontEnFamily = sp.getString("read_font_en_family", "跟随中文");
        // The default is 18 dip turned into pixels for this device. A stored size is used as is,
        // in pixels.
        mFontSize = sp.getInt("read_font_size", Util.dipToPixel2(APP.getAppContext(), 18));
        mLanguage = sp.getBoolean("read_language", false);
        // Indexes values() with the stored ordinal. A stored number outside 0..1 throws
        // ArrayIndexOutOfBoundsException here.
        mReadMode = ReadMode.values()[sp.getInt("read_mode", 0)];
        mProtectEyes = sp.getBoolean("read_protect_eyes", false);
        mBrightness = sp.getFloat("read_brightness", 0.6f);
        mBrightnessForNight = sp.getFloat("read_brightness_night", 0.3f);
        mEnableAutoBrightness = sp.getBoolean("read_auto_brightness", true);
        mEnableAutoBrightnessForNight = sp.getBoolean("read_auto_brightness_night", true);
        // Read from the ReadSetting file rather than from sp.
        mAutoScrollMode = readSetting().getInt(KEY_AUTO_SCROLL_MODE, 0);
        mAutoScrollSpeed = sp.getInt("read_auto_scroll_speed", 50);
        mEnableShowSysBar = sp.getBoolean("read_show_sys_bar", false);
        mEnableShowTopInfobar = sp.getBoolean("read_show_top_infobar", true);
        mEnableShowBottomInfobar = sp.getBoolean("read_show_bottom_infobar", true);
        mEnableShowImmersive = sp.getBoolean("read_show_immersive", false);
        mEnableFullScreenNextPage = sp.getBoolean("read_fullscreen_next_page", false);
        mEnableShowPositionByPage = sp.getBoolean("read_position_by_page", false);
        mEnableSendIdeaOnlyForself = sp.getBoolean("read_idea_only_self", false);
        mEnableEpubChangeFont = sp.getBoolean("read_epub_change_font", false);
        mCustomReadProgressMode = sp.getInt("read_progress_mode", 0);
        mMiddleRidgeWidth = sp.getInt("read_middle_ridge", 10);
        mRestMindTime = sp.getInt("read_rest_mind_time", 0);
        mTTSMode = sp.getInt("read_tts_mode", 0);
        mTTSSpeed = sp.getInt("read_tts_speed", 50);
        mTTSVoiceL = sp.getString("read_tts_voice_local", "");
        mTTSVoiceO = sp.getString("read_tts_voice_online", "");
    }

    /** The background and text colours of a built-in theme; the user's theme has its own (UserStoreConfig). */
    static int[] themeColors(String theme) {
        // The USER row is skipped because its colours are 0. So "theme_user", and any name not in
        // the table, fall through to the default theme's colours.
        for (Object[] t : THEMES) {
            if (t[0].equals(theme) && !ReadStyle.USER.equals(theme)) {
                return new int[]{(Integer) t[2], (Integer) t[3]};
            }
        }
        // The first row is DEFAULT_THEME, giving {0xFFF5EFDC, 0xFF333333}.
        return new int[]{(Integer) THEMES[0][2], (Integer) THEMES[0][3]};
    }

    public boolean isNightMode() {
        // Checks the theme name only. The app-wide night setting in GeneralConfig is not
        // consulted.
        return mUseTheme.startsWith(NIGHT_THEME);
    }

    public boolean isImmersive() {
        return mEnableShowImmersive;
    }

    /**
     * Packs the five switches into one int. For example, both infobars on and the rest off gives
     * 1|2 = 3. mEnableShowSysBar and mEnableShowImmersive are not part of the flag.
     */
    public int getEnableFlag() {
        int flag = 0;
        flag |= mEnableShowTopInfobar ? FLAG_TOP_INFOBAR : 0;
        flag |= mEnableShowBottomInfobar ? FLAG_BOTTOM_INFOBAR : 0;
        flag |= mEnableShowPositionByPage ? FLAG_POSITION_BY_PAGE : 0;
        flag |= mEnableTwoPage ? FLAG_TWO_PAGE : 0;
        flag |= mEnableFullScreenNextPage ? FLAG_FULLSCREEN_NEXT_PAGE : 0;
        return flag;
    }

    /** The page's look for the engine, from the theme, the style's layout and the font settings. */
    public RenderConfig buildRenderConfig() {
        // The layout is loaded fresh on each call, so changeLayoutTo and changeScreenDirctionTo
        // take effect on the next build.
        ReadLayout layout = ReadLayout.load(mUseLayout, mScreenDirection);
        android.content.Context ctx = APP.getAppContext();
        // Inch margins are turned into pixels in the order left, top, right, bottom, which
        // RenderConfig expects. For example, style_normal in landscape gives 0.4 in at the sides
        // and 0.25 in at the top and bottom.
        int[] paddings = {Util.inToPixel(ctx, layout.paddingLeft), Util.inToPixel(ctx, layout.paddingTop),
                Util.inToPixel(ctx, layout.paddingRight), Util.inToPixel(ctx, layout.paddingBottom)};
        // The margins are passed as four zeros. The default font size is 18 dip, matching load's
        // font default; the infobar font is 11 dip and the infobar height is 22 dip.
        return new RenderConfig(mBgColor, mBgImgPath, mUseBgImg, mFontColor, mFontFamily, mFontSize,
                Util.dipToPixel2(ctx, 18), Util.dipToPixel2(ctx, 11), Util.dipToPixel2(ctx, 22), new int[4], paddings);
    }

    /**
     * For USER, the colours and image come from UserStoreConfig. For a built-in theme, the image
     * is turned off and the theme's colours overwrite the stored read_bg_color and
     * read_font_color, while mBgImgPath is kept.
     */
    public void changeThemeTo(String theme) {
        mUseTheme = theme;
        if (ReadStyle.USER.equals(theme)) {
            UserStoreConfig user = ConfigMgr.getInstance().getConfig_UserStore();
            mUseBgImg = user.useBgImg;
            mBgImgPath = user.bgImgPath;
            mBgColor = user.bgColor;
            mFontColor = user.fontColor;
        } else {
            int[] colors = themeColors(theme);
            mUseBgImg = false;
            mBgColor = colors[0];
            mFontColor = colors[1];
        }
        SPHelper sp = SPHelper.getInstance();
        sp.setString("read_use_theme", theme);
        // The theme name is written first, so saveColors sees the new mUseTheme when it decides
        // whether to mirror into UserStoreConfig.
        saveColors();
    }

    /** Remembers the night theme to return to when the night mode is switched on. */
    public void changeReadNight(String theme) {
        // Only records the name; the current theme is not changed.
        mReadNightTheme = theme;
        SPHelper.getInstance().setString("read_night_theme", theme);
    }

    /** A colour or picture chosen in the custom theme window; it becomes the user's theme. */
    public void changeBgColorTo(int color) {
        // Picking a colour turns the background image off. The theme name is not changed, so
        // UserStoreConfig is only updated when the current theme is already USER.
        mBgColor = color;
        mUseBgImg = false;
        saveColors();
    }

    /**
     * mUseBgImg is left as it is; changeUseBgImg decides whether the path is shown.
     */
    public void changeBgImgTo(String path) {
        mBgImgPath = path;
        saveColors();
    }

    public void changeUseBgImg(boolean use) {
        mUseBgImg = use;
        saveColors();
    }

    public void changeFontColorTo(int color) {
        mFontColor = color;
        saveColors();
    }

    /**
     * Writes all four colour values together, so they are never saved out of step. When the
     * current theme is USER, the same values are also copied into UserStoreConfig and saved under
     * its own keys.
     */
    private void saveColors() {
        SPHelper sp = SPHelper.getInstance();
        sp.setInt("read_bg_color", mBgColor);
        sp.setInt("read_font_color", mFontColor);
        sp.setBoolean("read_use_bg_img", mUseBgImg);
        sp.setString("read_bg_img", mBgImgPath);
        if (ReadStyle.USER.equals(mUseTheme)) {
            UserStoreConfig user = ConfigMgr.getInstance().getConfig_UserStore();
            user.useBgImg = mUseBgImg;
            user.bgImgPath = mBgImgPath;
            user.bgColor = mBgColor;
            user.fontColor = mFontColor;
            user.save();
        }
    }

    /**
     * Loads a new ReadStyle so the spacing follows the new name. For USER, this reads the spacing
     * that was stored for it.
     */
    public void changeStyleTo(String style) {
        mUseStyle = style;
        mRead_Style = ReadStyle.load(style);
        SPHelper.getInstance().setString("read_use_style", style);
    }

    /**
     * No object is cached for the layout; buildRenderConfig loads it by this name.
     */
    public void changeLayoutTo(String layout) {
        mUseLayout = layout;
        SPHelper.getInstance().setString("read_use_layout", layout);
    }

    /**
     * ReadStyle.save only writes for USER, so on a built-in style the new spacing lasts until the
     * style is loaded again. The value is not clamped to lineSpaceMax.
     */
    public void changeLineSpaceTo(float lineSpace) {
        mRead_Style.lineSpace = lineSpace;
        mRead_Style.save();
    }

    /**
     * The value is not clamped to sectSpaceMax, and it lasts the same way as line space.
     */
    public void changeSectSpaceTo(float sectSpace) {
        mRead_Style.sectSpace = sectSpace;
        mRead_Style.save();
    }

    /**
     * The size is in pixels and is not range-checked.
     */
    public void changeFontSizeTo(int size) {
        mFontSize = size;
        SPHelper.getInstance().setInt("read_font_size", size);
    }

    public void changeFontFamilyTo(String family) {
        mFontFamily = family;
        SPHelper.getInstance().setString("read_font_family", family);
    }

    public void changeLanguage(boolean traditional) {
        mLanguage = traditional;
        SPHelper.getInstance().setBoolean("read_language", traditional);
    }

    /**
     * Stored by ordinal, which load reads back as an index into values().
     */
    public void changeReadModeTo(ReadMode mode) {
        mReadMode = mode;
        SPHelper.getInstance().setInt("read_mode", mode.ordinal());
    }

    public void changeProtectEyes(boolean protect) {
        mProtectEyes = protect;
        SPHelper.getInstance().setBoolean("read_protect_eyes", protect);
    }

    /**
     * Expected in 0..1, but the value is not checked.
     */
    public void changeBrightnessTo(float brightness) {
        mBrightness = brightness;
        SPHelper.getInstance().setFloat("read_brightness", brightness);
    }

    public void changeBrightnessForNightTo(float brightness) {
        mBrightnessForNight = brightness;
        SPHelper.getInstance().setFloat("read_brightness_night", brightness);
    }

    public void enableAutoBrightness(boolean enable) {
        mEnableAutoBrightness = enable;
        SPHelper.getInstance().setBoolean("read_auto_brightness", enable);
    }

    public void enableAutoBrightnessForNight(boolean enable) {
        mEnableAutoBrightnessForNight = enable;
        SPHelper.getInstance().setBoolean("read_auto_brightness_night", enable);
    }

    /**
     * SharedPreferences.Editor.apply writes to disk in the background; the field is updated at
     * once.
     */
    public void changeAutoScrollModeTo(int mode) {
        mAutoScrollMode = mode;
        readSetting().edit().putInt(KEY_AUTO_SCROLL_MODE, mode).apply();
    }

    /**
     * Expected in 1..100, but the value is not checked.
     */
    public void changeAutoScrollSpeedTo(int speed) {
        mAutoScrollSpeed = speed;
        SPHelper.getInstance().setInt("read_auto_scroll_speed", speed);
    }

    /**
     * Adds FLAG_FULLSCREEN_NEXT_PAGE to getEnableFlag.
     */
    public void enableFullScreenNextPage(boolean enable) {
        mEnableFullScreenNextPage = enable;
        SPHelper.getInstance().setBoolean("read_fullscreen_next_page", enable);
    }

    /**
     * TTS mode and speed are stored as given.
     */
    public void changeTTSModeTo(int mode) {
        mTTSMode = mode;
        SPHelper.getInstance().setInt("read_tts_mode", mode);
    }

    public void changeTTSSpeedTo(int speed) {
        mTTSSpeed = speed;
        SPHelper.getInstance().setInt("read_tts_speed", speed);
    }

    public void changeTTSVoiceNameLocalTo(String voice) {
        mTTSVoiceL = voice;
        SPHelper.getInstance().setString("read_tts_voice_local", voice);
    }

    public void changeTTSVoiceNameOnlineTo(String voice) {
        mTTSVoiceO = voice;
        SPHelper.getInstance().setString("read_tts_voice_online", voice);
    }

    /** The reader settings screen's switches, by their field names, kept as the others. */
    public void enableShowSysBar(boolean enable) {
        // This switch is kept but not folded into getEnableFlag.
        mEnableShowSysBar = enable;
        SPHelper.getInstance().setBoolean("read_show_sys_bar", enable);
    }

    public void enableShowTopInfobar(boolean enable) {
        mEnableShowTopInfobar = enable;
        SPHelper.getInstance().setBoolean("read_show_top_infobar", enable);
    }

    public void enableShowBottomInfobar(boolean enable) {
        mEnableShowBottomInfobar = enable;
        SPHelper.getInstance().setBoolean("read_show_bottom_infobar", enable);
    }

    /**
     * Adds FLAG_POSITION_BY_PAGE to getEnableFlag.
     */
    public void enableShowPositionByPage(boolean enable) {
        mEnableShowPositionByPage = enable;
        SPHelper.getInstance().setBoolean("read_position_by_page", enable);
    }

    public void enableEpubChangeFont(boolean enable) {
        mEnableEpubChangeFont = enable;
        SPHelper.getInstance().setBoolean("read_epub_change_font", enable);
    }

    /**
     * A value of 0 turns the reminder off; the value is not checked.
     */
    public void changeRestMindTime(int minutes) {
        mRestMindTime = minutes;
        SPHelper.getInstance().setInt("read_rest_mind_time", minutes);
    }

    // The comic reader: its danmu (bullet comments), shown or not.
    public boolean isCartoonDanmuOpened() {
        // Not cached in a field; this is read from SPHelper on each call and defaults to shown
        // (true).
        return SPHelper.getInstance().getBoolean("read_cartoon_danmu", true);
    }

    public void enableCartoonDanmu(boolean open) {
        SPHelper.getInstance().setBoolean("read_cartoon_danmu", open);
    }
}
