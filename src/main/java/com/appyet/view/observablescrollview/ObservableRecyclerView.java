/*
 * Tracks the vertical scroll offset and the touch gesture of a RecyclerView and forwards both to
 * one registered callback. A finger going down resets the direction to STOP and marks the next
 * reported scroll as the first of the gesture. Each scroll compares the new offset with the
 * previous one to set UP or DOWN. Finger up or cancel hands the last direction to the callback.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scrolling and touch gestures to ObservableScrollViewCallbacks.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int prevScrollY;
    private boolean dragging;
    private boolean firstScroll;
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        int scrollY = computeVerticalScrollOffset();
        // Equal offsets keep the previous direction; going from 0 to 120 px sets UP, and from 120
        // back to 80 sets DOWN.
        if (scrollY > prevScrollY)
            scrollState = ScrollState.UP;
        else if (scrollY < prevScrollY)
            scrollState = ScrollState.DOWN;
        prevScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared only after a callback has seen it, so only the first scroll after a down
            // event carries true.
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = firstScroll = true;
                scrollState = ScrollState.STOP;
                callbacks.onDownMotionEvent();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                callbacks.onUpOrCancelMotionEvent(scrollState);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
