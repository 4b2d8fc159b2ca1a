package loadmore;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Asks for the next page when a list is scrolled to its last row, unless a page is loading or there is none left. */
public class LoadMoreHelper extends RecyclerView.OnScrollListener {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private final LoadMoreListener mListener;
    private boolean mLoading;
    private boolean mNoMore;

    public LoadMoreHelper(LoadMoreListener listener) {
        mListener = listener;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public void setNoMore(boolean noMore) {
        mNoMore = noMore;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only downward scrolls count. Other layout managers never trigger a load.
        if (mLoading || mNoMore || dy <= 0 || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This fires on each qualifying scroll event at the end. Callers should call
        // setLoading(true) in onLoadMore.
        if (lm.findLastVisibleItemPosition() >= lm.getItemCount() - 1) {
            mListener.onLoadMore();
        }
    }
}
