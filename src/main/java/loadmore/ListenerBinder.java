package loadmore;

import android.support.v7.widget.RecyclerView;

/** Joins a list and its load-more helper. */
public class ListenerBinder {
    /**
     * The helper must also be told setLoading and setNoMore, or it asks again on every scroll.
     */
    public static void bind(RecyclerView list, LoadMoreHelper helper) {
        list.addOnScrollListener(helper);
    }
}
