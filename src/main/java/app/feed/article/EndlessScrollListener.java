package app.feed.article;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last visible row comes near the end of the list, then waits until the
 * list has grown (the page arrived) before asking again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousCount;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousCount = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (count < previousCount)
            previousCount = count;
        if (loading && count > previousCount) {
            loading = false;
            previousCount = count;
        }
        if (!loading && count > 0 && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count) {
            loading = true;
            previousCount = count;
            onLoadMore(++page);
        }
    }
}
