/*
 * Shows one check box for the eye protection, seeded from the read config's mProtectEyes flag.
 * Turning it on or off hands the new state to Util.changeProtectEyesMIUILocal; the screen writes
 * nothing else itself and sets no result.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/** The eye protection's screen (a long press on its button): switches the reader's warm filter. */
public class ActivitySettingProtectEyes extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        int pad = Util.dipToPixel2(this, 16);
        root.setPadding(pad, pad, pad, pad);
        CheckBox box = new CheckBox(this);
        box.setText(R.string.reader_setting_eye_title);
        // The box is seeded before its listener is set, so opening the screen does not call the
        // switch again.
        box.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                Util.changeProtectEyesMIUILocal(on);
            }
        });
        root.addView(box);
        setContentView(root);
    }
}
