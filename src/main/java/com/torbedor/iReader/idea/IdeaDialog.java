package com.torbedor.iReader.idea;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The idea editor: the marked text it is about, the idea's text, "only for me" (public ideas need
 * an online book) and submit, which hands them to the listener.
 */
public class IdeaDialog {
    static final String KEY_SUMMARY = "summary";
    static final String KEY_REMARK = "remark";
    static final String KEY_ONLY_SELF = "onlySelf";
    static final String KEY_CAN_PUBLIC = "canPublic";
    static final String KEY_LOCATION = "location";

    public interface IdeaDialogListener {
        void onSubmit(String content, String summary, boolean isOnlyForSelf);
    }

    private final Activity mActivity;
    private final IdeaDialogListener mListener;
    private final Bundle mArgs;
    private Dialog mDialog;
    private EditText mInput;
    /** Set when what the dialog shows changed under it (the reader refreshes it on return). */
    public boolean needRefresh;

    public IdeaDialog(Activity activity, IdeaDialogListener listener, Bundle args) {
        mActivity = activity;
        mListener = listener;
        mArgs = args == null ? new Bundle() : args;
    }

    public static Bundle buildArguments(String summary, String remark, boolean onlyForSelf, boolean canPublic) {
        Bundle b = new Bundle();
        b.putString(KEY_SUMMARY, summary);
        b.putString(KEY_REMARK, remark);
        b.putBoolean(KEY_ONLY_SELF, onlyForSelf || !canPublic);
        b.putBoolean(KEY_CAN_PUBLIC, canPublic);
        return b;
    }

    /** The arguments of an idea on marked text at a location (its chapter's name). */
    public static Bundle createBundle(String summary, String location, String remark, boolean onlyForSelf, boolean canPublic) {
        Bundle b = buildArguments(summary, remark, onlyForSelf, canPublic);
        b.putString(KEY_LOCATION, location);
        return b;
    }

    /** The arguments of the editor that the reader opened last. */
    static Bundle sSavedArgs;

    /** Saves the arguments of the editor that the reader opens next, with its own listener. */
    public static void open(Bundle args, String bookId, String bookName) {
        sSavedArgs = args;
    }

    public void show() {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(mActivity, 16);
        root.setPadding(pad, pad, pad, pad);
        TextView summary = new TextView(mActivity);
        summary.setText(mArgs.getString(KEY_SUMMARY));
        summary.setMaxLines(3);
        root.addView(summary);
        mInput = new EditText(mActivity);
        mInput.setHint(R.string.reader_idea_hint);
        mInput.setText(mArgs.getString(KEY_REMARK));
        root.addView(mInput);
        final CheckBox onlySelf = new CheckBox(mActivity);
        onlySelf.setText(R.string.reader_idea_only_self);
        onlySelf.setChecked(mArgs.getBoolean(KEY_ONLY_SELF, true));
        onlySelf.setEnabled(mArgs.getBoolean(KEY_CAN_PUBLIC, false));
        root.addView(onlySelf);
        TextView submit = new TextView(mActivity);
        submit.setText(R.string.reader_idea_submit);
        submit.setPadding(pad, pad, pad, pad);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mInput.getText().toString().trim();
                if (!TextUtils.isEmpty(text) && mListener != null) {
                    mListener.onSubmit(text, mArgs.getString(KEY_SUMMARY), onlySelf.isChecked());
                }
                mDialog.dismiss();
            }
        });
        root.addView(submit);
        mDialog = new Dialog(mActivity);
        mDialog.setContentView(root);
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /** The editor keeps its text while the reader is in the background. */
    public void pause() {
        if (mInput != null) {
            mArgs.putString(KEY_REMARK, mInput.getText().toString());
        }
    }

    public void resume() {
        if (mInput != null) {
            mInput.setText(mArgs.getString(KEY_REMARK));
        }
    }

    public void refresh() {
        needRefresh = false;
        resume();
    }

    public void onMultiWindowModeChanged(boolean inMultiWindow) {
        if (mDialog != null && mDialog.getWindow() != null) {
            mDialog.getWindow().getDecorView().requestLayout();
        }
    }
}
