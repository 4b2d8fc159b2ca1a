/*
 * Applies one reading setting at a time. Each public method first records the value in the read
 * settings that ConfigMgr holds, then passes it to the layout engine if one was given. Colour and
 * theme changes end in a page refresh. Font, language, direction, spacing and margin changes end
 * in a full relayout. Brightness, reading mode and speech settings are only stored. Margins are
 * kept in inches and turned into pixels for the engine.
 */
package com.torbedor.iReader.read.Config;

import android.content.pm.ActivityInfo;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.Util;

/**
 * Changes one reading setting: keeps it in the reader's settings (Config_Read) and hands it to the
 * layout engine, which redraws the page, or lays the book out again where the text moves.
 */
public class ConfigChanger {
    /**
     * May be null. Every engine call below is guarded, so without an engine only the stored
     * settings change.
     */
    private final LayoutCore mCore;

    public ConfigChanger(LayoutCore core) {
        mCore = core;
    }

    /**
     * Looked up on every call rather than cached.
     */
    private Config_Read config() {
        return ConfigMgr.getInstance().getReadConfig();
    }

    public RenderConfig getRenderConfig() {
        return config().buildRenderConfig();
    }

    /**
     * Refreshes the current page without laying text out again. Used for colour changes, which
     * move no text.
     */
    private void redraw() {
        if (mCore != null) {
            mCore.onRefreshPage(false);
        }
    }

    /**
     * Lays the book out again, for settings that change how much text fits on a page.
     */
    private void relayout() {
        if (mCore != null) {
            mCore.applyConfigChange();
        }
    }

    /**
     * The background and font colours are read back from the settings after the change, so a theme
     * that sets several of them reaches the engine in one pass.
     */
    private void applyColors() {
        Config_Read c = config();
        if (mCore != null) {
            mCore.setConfigBg(c.mBgColor, c.mBgImgPath, c.mUseBgImg);
            mCore.setConfigFontColor(c.mFontColor);
        }
        redraw();
    }

    public void sizeTo(int size) {
        config().changeFontSizeTo(size);
        if (mCore != null) {
            mCore.setConfigFontSize(size);
        }
        relayout();
    }

    /** A font by family name or file; type 0 is the Chinese font, 1 the English one. */
    public void fontFamilyTo(String family, int type) {
        Config_Read c = config();
        if (type == 0) {
            c.changeFontFamilyTo(family);
            if (mCore != null) {
                mCore.setConfigFontFamily(family);
            }
        } else {
            c.mFontEnFamily = family;
            if (mCore != null) {
                mCore.setConfigFontEnFamily(family);
            }
        }
        relayout();
    }

    /** Switches between traditional and simplified Chinese: away from the one the text is in now. */
    public void changeLauguage(boolean isCurrentTraditional) {
        // Example: the text is traditional now (true), so traditional becomes false and the engine
        // gets language mode 0.
        boolean traditional = !isCurrentTraditional;
        config().changeLanguage(traditional);
        if (mCore != null) {
            mCore.setConfigLanguageMode(traditional ? 1 : 0);
        }
        relayout();
    }

    public void changeHVLayout(boolean vertical) {
        config().changeHVLayout(vertical);
        if (mCore != null) {
            mCore.setConfigIsVerticalLayout(vertical);
        }
        relayout();
    }

    public void themeTo(String theme) {
        config().changeThemeTo(theme);
        applyColors();
    }

    public void bgColorTo(int color) {
        config().changeBgColorTo(color);
        applyColors();
    }

    public void bgImgTo(String path) {
        config().changeBgImgTo(path);
        applyColors();
    }

    public void useBgImg(boolean use) {
        config().changeUseBgImg(use);
        applyColors();
    }

    public void fontColorTo(int color) {
        config().changeFontColorTo(color);
        applyColors();
    }

    public void styleTo(String style) {
        Config_Read c = config();
        c.changeStyleTo(style);
        // The engine gets the spacing held by the active ReadStyle after the change, not a raw
        // argument.
        applySpacing(c.mRead_Style);
    }

    public void lineSpaceTo(float lineSpace) {
        Config_Read c = config();
        c.changeLineSpaceTo(lineSpace);
        applySpacing(c.mRead_Style);
    }

    public void sectSpaceTo(float sectSpace) {
        Config_Read c = config();
        c.changeSectSpaceTo(sectSpace);
        applySpacing(c.mRead_Style);
    }

    private void applySpacing(ReadStyle style) {
        if (mCore != null) {
            mCore.setConfigLineSpacePer(style.lineSpace);
            // Inner line spacing is half the line spacing, so a lineSpace of 0.4 gives 0.2.
            // Section spacing uses one value for both its settings.
            mCore.setConfigLineSpaceInnerPer(style.lineSpace * 0.5f);
            mCore.setConfigSectSpacePer(style.sectSpace);
            mCore.setConfigSectSpaceInnerPer(style.sectSpace);
        }
        relayout();
    }

    /** The page margins of the layout of that name; the book is laid out again once it is open. */
    public void layoutTo(String layout, int type, boolean isLandscape, boolean bookLoaded) {
        config().changeLayoutTo(layout);
        // Landscape loads variant 1 of the named layout, portrait variant 0.
        applyPadding(ReadLayout.load(layout, isLandscape ? 1 : 0), bookLoaded);
    }

    /** The user's layout with the top and bottom margins of that many pixels. */
    public void paddingTBTo(int pixels, boolean bookLoaded) {
        // Edits and saves variant 0 of the layout in use, then reloads the variant for the current
        // screen direction to hand to the engine.
        ReadLayout layout = ReadLayout.load(config().mUseLayout, 0);
        layout.paddingTop = layout.paddingBottom = toInches(pixels);
        layout.save();
        applyPadding(ReadLayout.load(config().mUseLayout, config().mScreenDirection), bookLoaded);
    }

    public void paddingLRTo(int pixels, boolean bookLoaded) {
        ReadLayout layout = ReadLayout.load(config().mUseLayout, 0);
        layout.paddingLeft = layout.paddingRight = toInches(pixels);
        layout.save();
        applyPadding(ReadLayout.load(config().mUseLayout, config().mScreenDirection), bookLoaded);
    }

    /**
     * Uses the horizontal dpi for every margin. For example, 160 px at an xdpi of 320 gives 0.5
     * in.
     */
    private static float toInches(int pixels) {
        return pixels / APP.getAppContext().getResources().getDisplayMetrics().xdpi;
    }

    /**
     * The padding is sent to the engine whenever one exists. The relayout runs only when a book is
     * loaded.
     */
    private void applyPadding(ReadLayout layout, boolean bookLoaded) {
        if (mCore == null) {
            return;
        }
        android.content.Context ctx = APP.getAppContext();
        mCore.setConfigPadding(Util.inToPixel(ctx, layout.paddingLeft), Util.inToPixel(ctx, layout.paddingTop),
                Util.inToPixel(ctx, layout.paddingRight), Util.inToPixel(ctx, layout.paddingBottom));
        if (bookLoaded) {
            relayout();
        }
    }

    public void brightnessTo(float brightness) {
        // Only stored; the engine is not told of brightness.
        config().changeBrightnessTo(brightness);
    }

    public void neightBrightnessTo(float brightness) {
        config().changeBrightnessForNightTo(brightness);
    }

    public void enableAutoBrightness(boolean enable) {
        config().enableAutoBrightness(enable);
    }

    public void enableNeightAutoBrightness(boolean enable) {
        config().enableAutoBrightnessForNight(enable);
    }

    /**
     * The night mode: the night theme in, or back to the day theme that was in use; the app's
     * night mode follows. keepBookColors is passed by the reader for the book kind that it shows.
     */
    public void enableNightMode(boolean night, boolean keepBookColors) {
        Config_Read c = config();
        GeneralConfig general = ConfigMgr.getInstance().getGeneralConfig();
        if (night) {
            // The day theme is recorded only when leaving day mode, so a second call with night
            // true does not overwrite it with the night theme.
            if (!c.isNightMode()) {
                general.changeReadStyleRec(c.mUseTheme);
            }
            themeTo(c.mReadNightTheme);
        } else if (c.isNightMode()) {
            themeTo(general.mReadStyleRec);
        }
        // The general night flag is set even when no theme change was needed.
        general.changeNight(night);
    }

    public void autoScrollSpeedTo(int speed) {
        config().changeAutoScrollSpeedTo(speed);
        if (mCore != null) {
            mCore.setConfigScrollSpeed(speed);
        }
    }

    public void autoScrollEffectTo(int mode) {
        config().changeAutoScrollModeTo(mode);
        if (mCore != null) {
            mCore.setConfigScrollMode(mode);
        }
    }

    public void turnBookEffectTo(int effect) {
        config().changeTurnBookEffectTo(effect);
        if (mCore != null) {
            mCore.setConfigEffectMode(effect);
            // Page-turn effects need the engine to reload the effect, not a refresh or a relayout.
            mCore.reloadTurnEffect();
        }
    }

    public void readModeTo(Config_Read.ReadMode mode) {
        config().changeReadModeTo(mode);
    }

    public void enableFullScreenNextPage(boolean enable) {
        Config_Read c = config();
        c.enableFullScreenNextPage(enable);
        if (mCore != null) {
            // Passes the combined flag value that the settings build, not this switch alone.
            mCore.setConfigEnableFlag(c.getEnableFlag());
        }
    }

    /** Keeps the screen direction that the activity asked for (0 portrait, 1 landscape). */
    public void screenDirectionTo(int requestedOrientation) {
        // Any orientation other than SCREEN_ORIENTATION_LANDSCAPE, including sensor or reverse
        // landscape, is stored as portrait (0).
        config().changeScreenDirctionTo(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 1 : 0);
    }

    public void ttsModeTo(int mode) {
        config().changeTTSModeTo(mode);
    }

    public void ttsSpeedTo(int speed) {
        config().changeTTSSpeedTo(speed);
    }

    public void ttsVoiceLocalTo(String voice) {
        config().changeTTSVoiceNameLocalTo(voice);
    }

    public void ttsVoiceOnlineTo(String voice) {
        config().changeTTSVoiceNameOnlineTo(voice);
    }
}
