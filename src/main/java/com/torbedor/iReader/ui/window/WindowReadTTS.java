/*
 * Listen panel whose settings arrive through init and the setters, possibly before build. Each
 * setter stores its value and touches the views only once mRoot exists, and build applies the
 * stored values. The speed bar covers 1 to 100 as progress 0 to 99. The voice row lists the local
 * voices with the current one opaque. The timeout label shows the minutes left or the plain label.
 * Taps are passed to ListenerTTSWindow; this class itself changes only its views and the chosen
 * local voice.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSWindow;
import com.vellelor.iReader.shiguang.R;

/**
 * The listen window: speed, the voices (local; online ones come with the speech plug-in), the
 * timeout, the narrated edition when the book has one, and the exit.
 */
public class WindowReadTTS extends WindowBase {
    private ListenerTTSWindow mListener;
    private int mSpeed;
    private int mTimeout;
    /**
     * Empty until init, so without init fillVoices adds no buttons.
     */
    private String[] mLocalKeys = new String[0];
    private String[] mLocalNames = new String[0];
    private int mMode;
    private String mVoiceLocal;
    private boolean mShowRelation;
    private View mRoot;

    public WindowReadTTS(Context context) {
        super(context);
    }

    public void setListener(ListenerTTSWindow listener) {
        mListener = listener;
    }

    /** Offers the book's narrated edition. */
    public void showRelationTing() {
        // Remembered so build shows the button; after build it is shown at once.
        mShowRelation = true;
        if (mRoot != null) {
            mRoot.findViewById(R.id.read_tts_listen).setVisibility(VISIBLE);
        }
    }

    public void init(int speed, int timeout, String[] localKeys, String[] onlineKeys, String[] localNames, String[] onlineNames, int remain) {
        mSpeed = speed;
        // A remaining time above zero wins over the set timeout, so remain 12 with timeout 30
        // shows 12 minutes left.
        mTimeout = remain > 0 ? remain : timeout;
        mLocalKeys = localKeys;
        mLocalNames = localNames;
    }

    /** Marks the voice in use (mode 0 local). */
    public void setTTSCheckText(int mode, String voiceLocal, String voiceOnline) {
        mMode = mode;
        mVoiceLocal = voiceLocal;
        // Before build the choice is only stored; build's fillVoices reads it.
        if (mRoot != null) {
            fillVoices();
        }
    }

    public void setTTSTimeout(int minutes) {
        mTimeout = minutes;
        if (mRoot != null) {
            ((TextView) mRoot.findViewById(R.id.read_tts_timeout)).setText(minutes > 0
                    ? getResources().getString(R.string.reader_tts_timeout_left, minutes)
                    : getResources().getString(R.string.reader_tts_timeout));
        }
    }

    private void fillVoices() {
        LinearLayout row = (LinearLayout) mRoot.findViewById(R.id.read_tts_voices);
        row.removeAllViews();
        for (int i = 0; i < mLocalKeys.length; i++) {
            final String key = mLocalKeys[i];
            // A voice with no name at that index shows its key instead.
            final String name = i < mLocalNames.length ? mLocalNames[i] : key;
            TextView v = (TextView) mInflater.inflate(R.layout.read_font_item, row, false);
            v.setText(name);
            // Only the key equal to mVoiceLocal is fully opaque; with a null mVoiceLocal every
            // voice is at half.
            v.setAlpha(key.equals(mVoiceLocal) ? 1f : 0.5f);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mVoiceLocal = key;
                    if (mListener != null) {
                        mListener.onChangeVoice(0, key, name);
                    }
                    // Rebuilds the whole row so the highlight moves to the tapped voice.
                    fillVoices();
                }
            });
            row.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    @Override
    protected void build(int id) {
        super.build(id);
        mRoot = mInflater.inflate(R.layout.read_tts, null);
        SeekBar speed = (SeekBar) mRoot.findViewById(R.id.read_tts_speed);
        speed.setMax(99);
        // Speed 1..100 maps to progress 0..99, so speed 50 shows as 49, and only lifting the
        // finger reports progress + 1.
        speed.setProgress(mSpeed - 1);
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onChangeSpeed(seekBar.getProgress() + 1);
                }
            }
        });
        fillVoices();
        View listen = mRoot.findViewById(R.id.read_tts_listen);
        listen.setVisibility(mShowRelation ? VISIBLE : GONE);
        listen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onJumpToListen();
                }
            }
        });
        mRoot.findViewById(R.id.read_tts_timeout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShowTimeout();
                }
            }
        });
        mRoot.findViewById(R.id.read_tts_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onExit();
                }
            }
        });
        // Fills the label from the stored minutes now that mRoot exists.
        setTTSTimeout(mTimeout);
        addButtom(mRoot, 0);
    }
}
