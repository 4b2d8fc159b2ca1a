/*
 * Builds the brightness panel in WindowBase's bottom area and reports slider, system-follow and
 * night-mode changes to a ListenerBright. The eye-protection item forwards its taps to the
 * listeners stored by the overridden setOnClickListener and setOnLongClickListener. init stores
 * the range, value and system flag for build. At build time, the night box and the eye item's look
 * take their first state from ConfigMgr's read config, and onChangeSysSwitch keeps the system box
 * in step before or after build.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.iReader.shiguang.R;

/**
 * The brightness window: a brightness slider, "follow the system", the night mode and the eye
 * protection button (the window's click and long-click listeners are the button's).
 */
public class WindowReadBright extends WindowBase {
    protected int mMax = 100;
    protected int mMin = 10;
    protected int mValue;
    protected boolean mIsSys;
    /**
     * When a subclass sets this to false, build hides the night box.
     */
    protected boolean mShowNight = true;
    private ListenerBright mListener;
    private OnClickListener mEyeListener;
    private OnLongClickListener mEyeLongListener;
    private SeekBar mSeekBar;
    private CheckBox mSysBox;
    private ImageView mEyeIcon;
    private TextView mEyeText;

    public WindowReadBright(Context context) {
        super(context);
    }

    public void init(int max, int min, int value, int step, boolean isSys) {
        mMax = max;
        mMin = min;
        mValue = value;
        mIsSys = isSys;
    }

    public void setListenerBright(ListenerBright listener) {
        mListener = listener;
    }

    /** Shows whether the brightness follows the system. */
    public void onChangeSysSwitch(boolean isSys) {
        mIsSys = isSys;
        if (mSysBox != null) {
            // The listener is detached while the box is set, so a state pushed from outside is not
            // sent back through onSwitchSys; mSysChange is then reattached.
            mSysBox.setOnCheckedChangeListener(null);
            mSysBox.setChecked(isSys);
            mSysBox.setOnCheckedChangeListener(mSysChange);
        }
    }

    public void setEnableSysBright(boolean enable) {
        onChangeSysSwitch(enable);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Overridden so the window itself gets no click handler. The eye item's click looks this
        // field up on each tap, so the listener may be set before or after build.
        mEyeListener = l;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        mEyeLongListener = l;
    }

    public void setEyeProctectBg(int iconRes, String textColor) {
        // Before build the icon is null and the call does nothing; mEyeText is assigned in the
        // same build step, so the icon check covers both. Color.parseColor throws on a string it
        // cannot parse.
        if (mEyeIcon != null) {
            mEyeIcon.setImageResource(iconRes);
            mEyeText.setTextColor(Color.parseColor(textColor));
        }
    }

    private final CompoundButton.OnCheckedChangeListener mSysChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsSys = isChecked;
            if (mListener != null) {
                mListener.onSwitchSys(isChecked);
            }
        }
    };

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_bright, null);
        mSeekBar = (SeekBar) root.findViewById(R.id.read_bright_seek);
        // Progress is offset by mMin: with the range 10..100 the slider runs 0..90, and progress 0
        // reports brightness 10.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mValue - mMin);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out moves made in code, such as the setProgress above.
                if (fromUser && mListener != null) {
                    mListener.onChangeBright(progress + mMin);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mSysBox = (CheckBox) root.findViewById(R.id.read_bright_sys);
        // Goes through onChangeSysSwitch so the first state does not trigger onSwitchSys and
        // mSysChange ends up attached.
        onChangeSysSwitch(mIsSys);
        CheckBox night = (CheckBox) root.findViewById(R.id.read_bright_night);
        night.setVisibility(mShowNight ? VISIBLE : GONE);
        night.setChecked(ConfigMgr.getInstance().getReadConfig().isNightMode());
        night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.onSwitchNight(isChecked);
                }
            }
        });
        View eye = root.findViewById(R.id.read_bright_eye);
        mEyeIcon = (ImageView) root.findViewById(R.id.read_bright_eye_icon);
        mEyeText = (TextView) root.findViewById(R.id.read_bright_eye_text);
        // Shows the "on" look when the config has eye protection enabled; otherwise the layout's
        // own look stays.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
        }
        eye.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEyeListener != null) {
                    mEyeListener.onClick(v);
                }
            }
        });
        eye.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when no long-click listener is set, so the press is not consumed.
                return mEyeLongListener != null && mEyeLongListener.onLongClick(v);
            }
        });
        addButtom(root, 0);
    }
}
