/*
 * Builds the reading-mode panel of the font window and routes its touches to three listeners held
 * as fields. createView inflates the layout and tags each child of the effects group with its
 * index, so a click tells the read-type listener which effect was pressed. It also wires six
 * function buttons to the click and long-click listeners. Each setter stores its value and updates
 * the views only once they exist, and createView applies the stored values again, so setters
 * called before build still take effect. build adds the created view at the bottom with the menu
 * background.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/**
 * The reading mode part of the font window: the page-turn effects (tags 0 to 3, through the
 * read-type listener) and the functions tagged "AUTO", "TTS", "SCREEN", "PROTECT_EYES",
 * "FULL_SCREEN_FLIP" and "SETTING" (through the click and long-click listeners).
 */
public class WindowReadType extends WindowBase {
    /**
     * Receives clicks on the effect buttons; the clicked view's tag is its index in the effects
     * group, which setPageItemSelector(View) reads back.
     */
    private OnClickListener mReadTypeListener;
    private OnClickListener mClickListener;
    private OnLongClickListener mLongClickListener;
    private View mView;
    private ViewGroup mEffects;
    /**
     * -1 matches no child index, so until an effect is chosen every effect button is drawn
     * unselected at half alpha.
     */
    private int mSelected = -1;
    private int mEyeRes = R.drawable.menu_eyes_icon1;
    private int mFullFlipRes = R.drawable.menu_fullscreen_flip;
    /**
     * mScreenRes and mScreenText keep the last screen-direction state so createView can apply it
     * again; mScreenText stays null until setAdjustScreenStatus is called.
     */
    private int mScreenRes;
    private String mScreenText;

    public WindowReadType(Context context) {
        super(context);
    }

    public void setOnReadTypeClickListener(OnClickListener l) {
        mReadTypeListener = l;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    public void setOnViewLongClickListener(OnLongClickListener l) {
        mLongClickListener = l;
    }

    /** Marks the effect of that button as the one in use. */
    public void setPageItemSelector(View view) {
        // Only views tagged by createView carry an Integer tag; a view with a null tag fails on
        // unboxing here, and one with any other tag type fails on the cast.
        setPageItemSelector((Integer) view.getTag());
    }

    public void setPageItemSelector(int effect) {
        mSelected = effect;
        // Before createView runs, mEffects is null, so only mSelected is stored and the selection
        // is applied when the view is built.
        if (mEffects != null) {
            for (int i = 0; i < mEffects.getChildCount(); i++) {
                // For example, with effect 2 of four buttons, child 2 is selected at full alpha
                // and children 0, 1 and 3 are unselected at alpha 0.5.
                mEffects.getChildAt(i).setSelected(i == effect);
                mEffects.getChildAt(i).setAlpha(i == effect ? 1f : 0.5f);
            }
        }
    }

    public void setEyeProctectBg(int res) {
        mEyeRes = res;
        if (mView != null) {
            ((ImageView) mView.findViewById(R.id.read_type_eyes)).setImageResource(res);
        }
    }

    public void setFullScreenNextPage(int res) {
        mFullFlipRes = res;
        if (mView != null) {
            ((ImageView) mView.findViewById(R.id.read_type_full_flip)).setImageResource(res);
        }
    }

    /** The screen direction button: its icon and the direction that it switches to. */
    public void setAdjustScreenStatus(boolean landscape, int iconRes, String text) {
        mScreenRes = iconRes;
        mScreenText = text;
        if (mView != null) {
            TextView screen = (TextView) mView.findViewById(R.id.read_type_screen);
            screen.setText(text);
            screen.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
    }

    /** The part's views, which the font window shows under its own. */
    View createView(LayoutInflater inflater) {
        // Inflated with no parent; build attaches the view afterwards through addButtom.
        mView = inflater.inflate(R.layout.read_type, null);
        mEffects = (ViewGroup) mView.findViewById(R.id.read_type_effects);
        for (int i = 0; i < mEffects.getChildCount(); i++) {
            View v = mEffects.getChildAt(i);
            // The tag equals the child's position, so the layout's order of effect buttons defines
            // the effect numbers.
            v.setTag(i);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read at click time, so a listener set after createView
                    // still receives the clicks.
                    if (mReadTypeListener != null) {
                        mReadTypeListener.onClick(view);
                    }
                }
            });
        }
        // Every id here must exist in the read_type layout, since the loop calls methods on each
        // found view without a null check.
        int[] functions = {R.id.read_type_auto, R.id.read_type_tts, R.id.read_type_screen, R.id.read_type_eyes,
                R.id.read_type_full_flip, R.id.read_type_setting};
        for (int f : functions) {
            View v = mView.findViewById(f);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onClick(view);
                    }
                }
            });
            v.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns false when no listener is set, so the long press is not consumed.
                    return mLongClickListener != null && mLongClickListener.onLongClick(view);
                }
            });
        }
        // These calls apply state that setters may have stored before the views existed.
        setPageItemSelector(mSelected);
        setEyeProctectBg(mEyeRes);
        setFullScreenNextPage(mFullFlipRes);
        // While no text has been set, the screen button keeps the text and icon from its layout.
        if (mScreenText != null) {
            setAdjustScreenStatus(false, mScreenRes, mScreenText);
        }
        return mView;
    }

    @Override
    protected void build(int id) {
        // The base window is built first; createView then adds this part's view to it.
        super.build(id);
        View v = createView(mInflater);
        v.setBackgroundColor(getResources().getColor(R.color.reader_menu_bg));
        addButtom(v, 0);
    }
}
