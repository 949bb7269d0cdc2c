/*
 * Stand-in for the cardslib card library (not served by any registry the build can reach): only
 * the members this app calls, written from its callers.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * A card: an optional header above the card's own content.
 */
public class Card {
    protected final Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }
}
