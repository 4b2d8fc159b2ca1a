package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/** The shelf's edit bar at the bottom: move the selected books to a folder, or delete them. */
public class BottomRelativeLayout extends RelativeLayout {
    private final TextView mMove;
    private final TextView mDelete;
    private boolean mBooklistEnable;

    public BottomRelativeLayout(Context context, View.OnClickListener listener) {
        super(context);
        setBackgroundResource(R.drawable.bookshelf_edit_bar_bg);
        LinearLayout row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMove = button(context, row, R.id.bookshelf_edit_move, R.string.bookshelf_move_to_folder, listener);
        mDelete = button(context, row, R.id.bookshelf_edit_delete, R.string.bookshelf_delete, listener);
        // Starts with the plain delete label, as nothing is selected yet.
        setDeleteCount(0);
    }

    private static TextView button(Context context, LinearLayout row, int id, int text, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(16);
        view.setTextColor(context.getResources().getColorStateList(R.color.bookshelf_edit_text));
        view.setOnClickListener(listener);
        // Width 0 with weight 1 gives each button an equal share of the row.
        row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    public void setDeleteCount(int count) {
        // Zero or a negative count shows the plain label; a count of 3 fills
        // bookshelf_delete_count with 3.
        mDelete.setText(count > 0 ? getResources().getString(R.string.bookshelf_delete_count, count)
                : getResources().getString(R.string.bookshelf_delete));
    }

    /** Enables or disables the view and everything in it. */
    public void setChildViewEnable(View view, boolean enable) {
        // Recurses through every descendant, so the whole subtree turns on or off together.
        view.setEnabled(enable);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChildViewEnable(group.getChildAt(i), enable);
            }
        }
    }

    /** Whether the selection may go into a book list (no local or audio books); this bar has no book-list action. */
    public void setBooklistEnable(boolean enable) {
        mBooklistEnable = enable;
    }

    public boolean isBooklistEnable() {
        return mBooklistEnable;
    }

    /** Moving needs a selection, like the other actions. */
    public void setMoreLayoutEnable() {
        // Copies delete's enabled state, so call it after delete's state is set.
        mMove.setEnabled(mDelete.isEnabled());
    }
}
