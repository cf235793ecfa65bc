/*
 * Fires a one-shot load-more callback when a RecyclerView scrolls near its end. It then stays
 * silent until the subclass calls resetLoading after its load finishes.
 */
package io.cymeria.app;

import android.support.v7.widget.RecyclerView;

abstract public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Must be set through setLayoutManager before the first scroll event, because onScrolled reads
     * it directly.
     */
    private RecyclerViewNoBugLinearLayoutManager layoutManager = null;
    private boolean loading = false;

    public void setLayoutManager(RecyclerViewNoBugLinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        if (!loading) {
            int totalItemCount = layoutManager.getItemCount();
            // Takes the highest last-visible position across all spans; e.g. with 20 items, a
            // position of 17 meets the 20 - 3 threshold and fires onLoadMore(17).
            int[] lastPositions = new int[layoutManager.getSpanCount()];
            layoutManager.findLastVisibleItemPositions(lastPositions);
            int pos = AppUtils.max(lastPositions);
            // load more once the furthest visible position is within 3 items of the end
            if (pos >= totalItemCount - 3) {
                loading = true;
                onLoadMore(pos);
            }
        }
    }

    public void resetLoading() {
        this.loading = false;
    }

    abstract public void onLoadMore(int lastVisiblePosition);
}
