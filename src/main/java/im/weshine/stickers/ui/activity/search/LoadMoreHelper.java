/*
 * Adds scroll-triggered paging to a RecyclerView that uses a LinearLayoutManager. attachTo
 * registers a ScrollListener, and every scroll event that is not upward calls loadMore once the
 * last visible item is within six of the end, unless the listener reports it is already loading.
 * Near the end, each scroll event calls again, so isLoading must turn true as soon as loadMore
 * starts to avoid duplicate requests.
 */
package im.weshine.stickers.ui.activity.search;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LoadMoreHelper {

    public interface LoadMoreListener {
        void loadMore();

        boolean isLoading();
    }

    private static class ScrollListener extends RecyclerView.OnScrollListener {

        private final LinearLayoutManager layoutManager;
        private final LoadMoreListener listener;

        private ScrollListener(LinearLayoutManager layoutManager, LoadMoreListener listener) {
            this.layoutManager = layoutManager;
            this.listener = listener;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Upward scrolls are skipped; dy of 0, as in a layout pass, still runs the check.
            if (dy < 0 || listener.isLoading()) {
                return;
            }

            int count = layoutManager.getItemCount();
            // The threshold is six items before the end. With 20 items, the check passes once the
            // last visible position is 14 or more.
            boolean toBottom = layoutManager.findLastVisibleItemPosition() >= count - 6;
            if (toBottom) {
                listener.loadMore();
            }
        }
    }

    private final LoadMoreListener loadMoreListener;

    public LoadMoreHelper(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void attachTo(RecyclerView recyclerView) {
        // The layout manager must already be set and must be a LinearLayoutManager or a subclass
        // such as GridLayoutManager; any other type makes this cast throw.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        ScrollListener scrollListener = new ScrollListener(layoutManager, loadMoreListener);
        recyclerView.addOnScrollListener(scrollListener);
    }
}
