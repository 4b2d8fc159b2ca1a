/*
 * Each row's title is the bookmark's summary, and its detail is the read position as a percent
 * followed by the save time.
 */
package catalog;

import android.content.Context;

import com.torbedor.iReader.read.Book.BookMark;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The book's bookmarks: the page's first words, where in the book and when. */
public class BookmarkListAdapter extends CatalogAdapter<BookMark> {

    public BookmarkListAdapter(Context context, List<BookMark> marks) {
        super(context, marks);
    }

    @Override
    CharSequence title(BookMark item) {
        return item.mSummary;
    }

    @Override
    CharSequence detail(BookMark item) {
        // mPercent is a fraction: 0.4567 shows as "45.7%", two spaces, then mDate read as epoch
        // milliseconds in year-month-day hour:minute form.
        return String.format(Locale.US, "%.1f%%  ", item.mPercent * 100)
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(item.mDate));
    }

    public void remove(BookMark mark) {
        // Removes by equals, the first match only, then redraws the list.
        mItems.remove(mark);
        notifyDataSetChanged();
    }
}
