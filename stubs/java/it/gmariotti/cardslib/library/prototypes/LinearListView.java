/*
 * Stand-in for the cardslib card library (not served by any registry the build can reach): only
 * the members this app calls, written from its callers.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The rows of a CardWithList, one below the other.
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
