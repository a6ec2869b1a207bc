/*
 * Fires a load-more callback when a RecyclerView stops scrolling with its last item visible.
 * mIsLoading blocks more callbacks once one has fired, and the owner must call setLoading(false)
 * when loading finishes, or no further load will ever trigger. Only LinearLayoutManager (and its
 * subclasses) and StaggeredGridLayoutManager are checked. Under any other layout manager, the
 * callback never fires.
 */
package cn.garlavik.aq.appcloud.common;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    public interface OnLoadMoreListener {

        void onLoadMore();
    }

    private final OnLoadMoreListener mOnLoadMoreListener;

    public LoadMoreScrollListener(OnLoadMoreListener listener) {
        this.mOnLoadMoreListener = listener;
    }

    private boolean mIsLoading;

    /**
     * The owner calls this with false once the requested page arrives, so the next idle scroll can
     * trigger another load.
     */
    public void setLoading(boolean loading) {
        mIsLoading = loading;
    }

    /**
     * Returns the largest of the per-span last-visible positions; for example, [17, 19] gives 19.
     * The array must have at least one element.
     */
    private static int last(int[] lastPositions) {
        int last = lastPositions[0];
        for (int value : lastPositions) {
            if (value > last) {
                last = value;
            }
        }
        return last;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Once a load is in flight, scroll events are ignored until setLoading(false) is called.
        if (mIsLoading) {
            return;
        }
        if (newState == RecyclerView.SCROLL_STATE_IDLE && mOnLoadMoreListener != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            boolean shouldLoadMore = false;
            if (layoutManager instanceof LinearLayoutManager) {
                // With 20 items the threshold is 19, so the load fires once item 19 is visible.
                // With no items, both sides are -1, so an empty list also triggers a load.
                shouldLoadMore = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] positions = new int[((StaggeredGridLayoutManager) layoutManager).getSpanCount()];
                ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(positions);
                shouldLoadMore = last(positions) >= layoutManager.getItemCount() - 1;
            }
            if (shouldLoadMore) {
                // The flag is set before the callback, so a callback that runs synchronously, or a
                // quick second idle event, cannot start a duplicate load.
                mIsLoading = true;
                mOnLoadMoreListener.onLoadMore();
            }
        }
    }
}
