/*
 * Routes row clicks and long clicks of a RecyclerView to listeners, by adapter position. attach
 * reuses the instance stored in the view's tag and creates one only when none is there. The
 * constructor installs handlers on each child view as it attaches to the window. The listeners are
 * read at click time, so setting them after attach also takes effect for rows already shown.
 */
package app.feed.article;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.me.contro.te.video.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView. One instance is kept on the view
 * (as a tag), so attaching again reuses it instead of stacking handlers.
 */
public class RecyclerItemClicks {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private RecyclerItemClicks(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is stored before the attach-state listener is added, so a later attach finds
        // this instance instead of registering a second listener.
        recyclerView.setTag(R.id.recycler_item_clicks, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    // The position is looked up at click time because a recycled view may show
                    // another row; NO_POSITION is ignored.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (clickListener != null && position != RecyclerView.NO_POSITION)
                        clickListener.onItemClicked(recyclerView, position, v);
                });
                view.setOnLongClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // With no listener or no position the long click is reported as not handled.
                    return longClickListener != null && position != RecyclerView.NO_POSITION
                            && longClickListener.onItemLongClicked(recyclerView, position, v);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static RecyclerItemClicks attach(RecyclerView recyclerView) {
        RecyclerItemClicks clicks = (RecyclerItemClicks) recyclerView.getTag(R.id.recycler_item_clicks);
        return clicks != null ? clicks : new RecyclerItemClicks(recyclerView);
    }

    public RecyclerItemClicks setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public RecyclerItemClicks setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
