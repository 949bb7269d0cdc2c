/*
 * Stand-in for the cardslib card library (not served by any registry the build can reach): only
 * the members this app calls, written from its callers.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Shows a card: its header, then (for a CardWithList) one row per list object; a tap on a row
 * calls that row's click listener.
 */
public class CardViewNative extends LinearLayout {
    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View view = inflater.inflate(header.getInnerLayout(), this, false);
            header.setupInnerViewElements(this, view);
            addView(view);
        }
        if (card instanceof CardWithList) {
            final CardWithList list = (CardWithList) card;
            final LinearListView rows = new LinearListView(getContext());
            for (int i = 0; i < list.getObjects().size(); i++) {
                final int position = i;
                final CardWithList.ListObject item = list.getObjects().get(i);
                final View row = list.setupChildView(i, item,
                        inflater.inflate(list.getChildLayoutId(), rows, false), rows);
                if (item.getOnItemClickListener() != null) {
                    row.setOnClickListener(v -> item.getOnItemClickListener().onItemClick(rows, row, position, item));
                }
                rows.addView(row);
            }
            addView(rows);
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
