package com.appyet.view.observablescrollview;

/**
 * What an ObservableRecyclerView reports: each scroll, the finger going down, and the finger
 * going up with the gesture's scroll direction.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
