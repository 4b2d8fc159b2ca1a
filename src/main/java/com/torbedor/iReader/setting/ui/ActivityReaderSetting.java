/*
 * Builds the reader options as a scrolling list of check boxes made in code, one per option. Each
 * box starts from a field of the shared read config, and its listener writes each change straight
 * back through the matching enable method, so nothing waits for the screen to close. Every exit
 * through finish reports RESULT_OK, whether or not anything changed.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The reader's settings screen: the status bar and info bars, progress by page, full-screen tap to
 * the next page, the book's own fonts and the rest reminder. The reader applies them when it
 * comes back (request 17).
 */
public class ActivityReaderSetting extends ActivityBase {
    /**
     * The rest reminder switches between this value and 0, but any positive stored time shows as
     * on: a stored 45 is checked, and unchecking then checking it again writes 30.
     */
    private static final int REST_MINUTES = 30;

    private LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every listener below captures this one config object and changes it at once.
        final Config_Read c = ConfigMgr.getInstance().getReadConfig();
        ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and turned into pixels for this screen's density.
        int pad = Util.dipToPixel2(this, 16);
        mList.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.reader_setting_title);
        title.setTextSize(18);
        mList.addView(title);
        add(R.string.reader_setting_sys_bar, c.mEnableShowSysBar, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.enableShowSysBar(on);
            }
        });
        add(R.string.reader_setting_top_infobar, c.mEnableShowTopInfobar, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.enableShowTopInfobar(on);
            }
        });
        add(R.string.reader_setting_bottom_infobar, c.mEnableShowBottomInfobar, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.enableShowBottomInfobar(on);
            }
        });
        add(R.string.reader_setting_position_by_page, c.mEnableShowPositionByPage, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.enableShowPositionByPage(on);
            }
        });
        add(R.string.reader_setting_full_screen_next, c.mEnableFullScreenNextPage, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.enableFullScreenNextPage(on);
            }
        });
        add(R.string.reader_setting_epub_font, c.mEnableEpubChangeFont, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.enableEpubChangeFont(on);
                // Besides storing the font switch, it is announced through GlobalObserver so that
                // listeners there hear the new value at once.
                GlobalObserver.getInstance().notifyEpubFontSwitch(on);
            }
        });
        // The box is on when the stored reminder time is above zero, not when it equals
        // REST_MINUTES.
        add(R.string.reader_setting_rest, c.mRestMindTime > 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                c.changeRestMindTime(on ? REST_MINUTES : 0);
            }
        });
        scroll.addView(mList);
        setContentView(scroll);
    }

    /**
     * Appends a full-width row 52 dp tall to mList, so it can only run after onCreate has created
     * mList.
     */
    private void add(int text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        // The box is checked before its listener is attached, so seeding the saved value does not
        // fire the listener and write the config again.
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
        mList.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(this, 52)));
    }

    /**
     * Setting the result here rather than in a click handler covers every way the screen closes
     * through finish.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
