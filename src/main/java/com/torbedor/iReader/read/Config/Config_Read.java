package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.shiguang.R;

/** The reader's settings; each change is kept in the app's preferences (SPHelper). */
public class Config_Read {
    static final String KEY_SCREEN_DIRECTION = "read_screen_direction";
    static final String KEY_BOOK_EFFECT_MODE = "read_book_effect_mode";
    static final String KEY_ENABLE_TWO_PAGE = "read_enable_two_page";
    static final String KEY_IS_V_LAYOUT = "read_is_v_layout";

    /** 0: portrait, 1: landscape. */
    public int mScreenDirection;
    /** The page-turn effect, one of the pageturn_effect_*_value strings. */
    public int mBookEffectMode;
    public boolean mEnableTwoPage;
    /** Vertical (top-to-bottom, right-to-left) text layout. */
    public boolean mIsVLayout;

    Config_Read() {
        SPHelper sp = SPHelper.getInstance();
        mScreenDirection = sp.getInt(KEY_SCREEN_DIRECTION, 0);
        mBookEffectMode = sp.getInt(KEY_BOOK_EFFECT_MODE,
                Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        mEnableTwoPage = sp.getBoolean(KEY_ENABLE_TWO_PAGE, false);
        mIsVLayout = sp.getBoolean(KEY_IS_V_LAYOUT, false);
    }

    public void changeScreenDirctionTo(int direction) {
        mScreenDirection = direction;
        SPHelper.getInstance().setInt(KEY_SCREEN_DIRECTION, direction);
    }

    public void changeTurnBookEffectTo(int effectMode) {
        mBookEffectMode = effectMode;
        SPHelper.getInstance().setInt(KEY_BOOK_EFFECT_MODE, effectMode);
    }

    public void enableTwoPage(boolean enable) {
        mEnableTwoPage = enable;
        SPHelper.getInstance().setBoolean(KEY_ENABLE_TWO_PAGE, enable);
    }

    public void changeHVLayout(boolean vertical) {
        mIsVLayout = vertical;
        SPHelper.getInstance().setBoolean(KEY_IS_V_LAYOUT, vertical);
    }
}
