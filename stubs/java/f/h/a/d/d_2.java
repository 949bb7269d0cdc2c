// Stand-in for the bottom-sheet menu view of a bottom-sheet library (a BottomSheetMenu-like view),
// under the shortened name ArticleListFragment calls: one text row per menu item, LIST and GRID alike.
package f.h.a.d;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class d_2 extends LinearLayout {
    public enum c_2 { LIST, GRID }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 mode, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null)
            addView(row(title));
    }

    /** Inflates menuRes and adds a row for each visible item whose id is not in idsToHide. */
    public void g(int menuRes, List<Integer> idsToHide) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || idsToHide.contains(item.getItemId()))
                continue;
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
