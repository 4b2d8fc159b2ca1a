/*
 * Each row's title is the note's summary and its detail the remark, so a note without a remark
 * shows one line.
 */
package catalog;

import android.content.Context;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.util.List;

/** The book's notes and highlights: the marked text and the reader's remark. */
public class NoteListAdapter extends CatalogAdapter<LocalIdeaBean> {

    /**
     * The base constructor takes a List of LocalIdeaBean, which a list of a subtype doesn't fit,
     * so the notes are added here.
     */
    public NoteListAdapter(Context context, List<? extends LocalIdeaBean> notes) {
        super(context, null);
        if (notes != null) {
            mItems.addAll(notes);
        }
    }

    @Override
    CharSequence title(LocalIdeaBean item) {
        return item.summary;
    }

    @Override
    CharSequence detail(LocalIdeaBean item) {
        return item.remark;
    }

    public void remove(LocalIdeaBean note) {
        mItems.remove(note);
        notifyDataSetChanged();
    }
}
