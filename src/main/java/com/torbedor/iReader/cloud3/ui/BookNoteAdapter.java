/*
 * Flattens a cloud note response into one list that mixes chapter label strings with note beans,
 * and shows it in a ListView with two view types. setData merges highlights and percent ideas,
 * sorts them by start position and inserts a label each time the chapter index changes. removeItem
 * keeps that shape by dropping a label that has no notes left. Row buttons report the bound note
 * with an event code to the NoteEventListener; the rows themselves can't be clicked.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.cloud3.vo.NoteEventListener;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A book's notes in reading order under a label for each chapter: the marked text, the remark and
 * the date, with share, edit and delete buttons, which go to the NoteEventListener (3, 2, 1).
 */
public class BookNoteAdapter extends BaseAdapter {
    /**
     * View type ids; ListView needs them below getViewTypeCount's 2.
     */
    private static final int TYPE_LABEL = 0;
    private static final int TYPE_NOTE = 1;

    private final Context mContext;
    /** A chapter's label (String) or a note (LocalIdeaBean). */
    private final ArrayList<Object> mItems = new ArrayList<>();
    private NoteEventListener mListener;

    /**
     * Holds the note bound right now, which the buttons read at click time, since a recycled row
     * changes notes.
     */
    public static class NoteViewHolder {
        public LocalIdeaBean ideaBean;
        TextView summary;
        TextView remark;
        TextView date;
    }

    public static class LabelViewHolder {
        TextView label;
    }

    public BookNoteAdapter(Context context, CloudNoteRsp rsp) {
        mContext = context;
        setData(rsp);
    }

    public void setNoteEventListener(NoteEventListener listener) {
        mListener = listener;
    }

    /** The response's highlights and page ideas, sorted by where they start in the book. */
    public void setData(CloudNoteRsp rsp) {
        // Cleared first, so a null response leaves the list empty.
        mItems.clear();
        if (rsp == null) {
            return;
        }
        ArrayList<LocalIdeaBean> notes = new ArrayList<>();
        if (rsp.highLightList != null) {
            notes.addAll(rsp.highLightList);
        }
        if (rsp.percentIdeaList != null) {
            notes.addAll(rsp.percentIdeaList);
        }
        Collections.sort(notes, new Comparator<LocalIdeaBean>() {
            @Override
            public int compare(LocalIdeaBean a, LocalIdeaBean b) {
                // Orders notes by start position as the native core compares them.
                return core.comparePosition(a.positionS, b.positionS);
            }
        });
        // A chapter's label is the name that one of its notes keeps, else its number.
        android.util.SparseArray<String> names = new android.util.SparseArray<>();
        // A later note of the same chapter that has a name overwrites an earlier one, so the last
        // non-empty name wins.
        for (LocalIdeaBean note : notes) {
            // A note that isn't a PercentIdeaBean is cast as a BookHighLight to read its chapter
            // name.
            String name = note instanceof PercentIdeaBean ? ((PercentIdeaBean) note).chapterName
                    : ((com.torbedor.iReader.JNI.runtime.BookHighLight) note).chapterName;
            if (!TextUtils.isEmpty(name)) {
                names.put(core.getPositionChapIndex(note.positionS), name);
            }
        }
        int chapter = -1;
        for (LocalIdeaBean note : notes) {
            int c = core.getPositionChapIndex(note.positionS);
            // The isEmpty check gives the first note its label whatever the starting value -1.
            if (mItems.isEmpty() || c != chapter) {
                chapter = c;
                String name = names.get(c);
                // Chapter indexes are 0-based, so an unnamed chapter at index 4 is labelled as
                // chapter 5 through idea_from_chapter.
                mItems.add(name != null ? name : mContext.getString(R.string.idea_from_chapter, c + 1));
            }
            mItems.add(note);
        }
    }

    public int indexOf(LocalIdeaBean note) {
        // Matches by the note's equals and returns -1 when the note is absent.
        return mItems.indexOf(note);
    }

    public void updateItem(int position, LocalIdeaBean note) {
        // Replaces in place and leaves the labels alone; out-of-range positions, such as -1 from
        // indexOf, are ignored.
        if (position >= 0 && position < mItems.size()) {
            mItems.set(position, note);
        }
    }

    /** Takes the note out, and its chapter's label when it was the chapter's last. */
    public void removeItem(LocalIdeaBean note) {
        int i = mItems.indexOf(note);
        if (i < 0) {
            return;
        }
        mItems.remove(i);
        // After the removal, i points at what followed the note. If the item before it is a label
        // and i is the end or another label, that label has no notes left. With [A, n1, B, n2],
        // removing n2 leaves i = 3 = size, so B goes too and [A, n1] remains.
        boolean labelAlone = i > 0 && mItems.get(i - 1) instanceof String
                && (i == mItems.size() || mItems.get(i) instanceof String);
        if (labelAlone) {
            mItems.remove(i - 1);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so ids shift when items are removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof String ? TYPE_LABEL : TYPE_NOTE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so list clicks and selection are off; only the row's own buttons
        // respond.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = mItems.get(position);
        // Labels and notes use separate layouts. Recycling by getItemViewType sends only views of
        // the same kind here, so the tag casts hold.
        if (item instanceof String) {
            LabelViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_note_label, parent, false);
                holder = new LabelViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.note_label);
                convertView.setTag(holder);
            } else {
                holder = (LabelViewHolder) convertView.getTag();
            }
            holder.label.setText((String) item);
            return convertView;
        }
        final NoteViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_note_item, parent, false);
            holder = new NoteViewHolder();
            holder.summary = (TextView) convertView.findViewById(R.id.note_summary);
            holder.remark = (TextView) convertView.findViewById(R.id.note_remark);
            holder.date = (TextView) convertView.findViewById(R.id.note_date);
            // Listeners are attached once per inflated row. They read holder.ideaBean when
            // clicked, so they follow whichever note is bound later.
            bind(convertView, R.id.note_delete, holder, 1);
            bind(convertView, R.id.note_edit, holder, 2);
            bind(convertView, R.id.note_share, holder, 3);
            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
        }
        LocalIdeaBean note = (LocalIdeaBean) item;
        holder.ideaBean = note;
        holder.summary.setText(note.summary);
        // the note's text as shown here is what its editor opens with
        String remark = note.remarkFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(note.remark);
        holder.remark.setText(remark);
        holder.remark.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
        // style is taken as a millisecond time: above 0 it shows as yyyy-MM-dd, otherwise the date
        // is blank.
        holder.date.setText(note.style > 0 ? DateFormat.format("yyyy-MM-dd", note.style) : "");
        return convertView;
    }

    private void bind(View row, int id, final NoteViewHolder holder, final int eventType) {
        row.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap when no listener is set or no note is bound yet.
                if (mListener != null && holder.ideaBean != null) {
                    mListener.onNoteEvent(holder.ideaBean, eventType);
                }
            }
        });
    }
}
