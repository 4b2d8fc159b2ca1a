/*
 * Builds a dimmed bottom sheet with a name field and a description field, and returns what was
 * typed through IBookListClickListener. The setters store the type, name and description, which
 * take effect only when build runs, so they must be called first. On complete, the window hides
 * both prompt views and hands the listener a BookListContent for type 1 or a plain Content for any
 * other type. The caller can then show a refusal through getTitlefilterPromptTv or
 * getContentfilterPromptTv, which return null until build.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/**
 * The book-list owner's edit window: type 1 edits the list's name and description, type 2 a book's
 * note. Complete hands the text to the listener; the two prompts show the server's refusals.
 */
public class WindowBookListEdit extends AbsWindow {

    public interface IBookListClickListener {
        void onClickComplete(Content content);

        void onClickCancel();
    }

    /** What was written: a description (type 2: the book's note). */
    public static class Content {
        public String description;
    }

    /** Type 1: the list's name and description. */
    public static class BookListContent extends Content {
        public String name;
    }

    private int mType = 1;
    private String mName = "";
    /**
     * Never null after setIntruduce, which turns null into an empty string; setBookListName has no
     * such guard for mName.
     */
    private String mIntruduce = "";
    private IBookListClickListener mListener;
    private TextView mTitlePrompt;
    private TextView mContentPrompt;

    public WindowBookListEdit(Context context) {
        super(context);
    }

    public void setCurrentType(int type) {
        mType = type;
    }

    public int getCurrentType() {
        return mType;
    }

    public void setBookListName(String name) {
        mName = name;
    }

    public void setIntruduce(String intruduce) {
        mIntruduce = intruduce == null ? "" : intruduce;
    }

    public void setIBookListClickListener(IBookListClickListener listener) {
        mListener = listener;
    }

    public TextView getTitlefilterPromptTv() {
        return mTitlePrompt;
    }

    public TextView getContentfilterPromptTv() {
        return mContentPrompt;
    }

    @Override
    protected void build(int id) {
        super.build(id);
        // 0x66000000 is black at partial alpha, which dims the page behind the sheet.
        setBackgroundColor(0x66000000);
        // Inflated against this window without attaching it, so the layout root's attributes
        // resolve; the view is added at the bottom at the end of build.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.booklist_edit_window, this, false);
        final EditText name = (EditText) root.findViewById(R.id.booklist_edit_name_et);
        final EditText desc = (EditText) root.findViewById(R.id.booklist_edit_desc_et);
        mTitlePrompt = (TextView) root.findViewById(R.id.booklist_edit_name_prompt_tv);
        mContentPrompt = (TextView) root.findViewById(R.id.booklist_edit_desc_prompt_tv);
        name.setText(mName);
        desc.setText(mIntruduce);
        // Type 2 hides the name field and changes the sheet's title. The field's text is still
        // set, but only the type 1 branch reads it.
        if (mType == 2) {
            name.setVisibility(GONE);
            ((TextView) root.findViewById(R.id.booklist_edit_title_tv)).setText(R.string.booklist_edit_note_title);
        }
        root.findViewById(R.id.booklist_edit_cancel_tv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickCancel();
                }
            }
        });
        root.findViewById(R.id.booklist_edit_complete_tv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both prompts are hidden on each attempt, so a refusal shown after an earlier
                // attempt does not stay on screen.
                mTitlePrompt.setVisibility(GONE);
                mContentPrompt.setVisibility(GONE);
                Content content;
                // Any type other than 1 yields a plain Content, so a listener must check for
                // BookListContent before reading a name.
                if (mType == 1) {
                    BookListContent c = new BookListContent();
                    c.name = name.getText().toString();
                    content = c;
                } else {
                    content = new Content();
                }
                content.description = desc.getText().toString();
                if (mListener != null) {
                    mListener.onClickComplete(content);
                }
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(root, lp);
    }
}
