/*
 * Each row shows a chapter name with no detail line; the row whose chapter id equals the one given
 * at construction is drawn selected.
 */
package catalog;

import android.content.Context;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.util.List;

/** The catalogue's chapters, the one being read marked. */
public class ChapterListAdapter extends CatalogAdapter<ChapterItem> {
    /**
     * A chapter id, compared with each item's getId, not a row position.
     */
    private final int mCurrent;

    public ChapterListAdapter(Context context, List<ChapterItem> chapters, int currentChapter) {
        super(context, chapters);
        mCurrent = currentChapter;
    }

    @Override
    CharSequence title(ChapterItem item) {
        return item.getName();
    }

    @Override
    CharSequence detail(ChapterItem item) {
        return null;
    }

    @Override
    boolean isCurrent(int position) {
        return getItem(position).getId() == mCurrent;
    }

    /**
     * Scans rows in order and returns the first current one; with no match or no rows it returns
     * 0, the top row.
     */
    public int getCurrentPosition() {
        for (int i = 0; i < getCount(); i++) {
            if (isCurrent(i)) {
                return i;
            }
        }
        return 0;
    }
}
