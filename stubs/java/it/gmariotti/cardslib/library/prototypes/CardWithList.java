/*
 * Stand-in for the cardslib card library (not served by any registry the build can reach): only
 * the members this app calls, written from its callers.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card whose content is a list: init() builds the header and the rows; each row is inflated from
 * getChildLayoutId() and bound by setupChildView.
 */
public abstract class CardWithList extends Card {
    protected List<ListObject> mLinearListAdapter;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        addCardHeader(initCardHeader());
        initCard();
        mLinearListAdapter = initChildren();
    }

    public List<ListObject> getObjects() {
        return mLinearListAdapter;
    }

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract void initCard();

    public abstract View setupChildView(int position, ListObject item, View convertView, ViewGroup parent);

    /** One row of the list. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /** Called when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    /** A row that belongs to a card and may have a click listener. */
    public static class DefaultListObject implements ListObject {
        protected final Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
