package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout over several children (the list and its empty view): the pull starts a
 * refresh only when none of the shown ones can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableIds = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableIds) {
            View view = findViewById(id);
            if (view != null && view.isShown() && view.canScrollVertically(-1))
                return true;
        }
        return false;
    }
}
