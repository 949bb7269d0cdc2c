/*
 * Stand-in for the cardslib card library (not served by any registry the build can reach): only
 * the members this app calls, written from its callers.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card's header: a layout that setupInnerViewElements fills.
 */
public class CardHeader {
    protected final Context mContext;
    protected final int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
