/*
 * Tints a menu item's icon in place with a colour resource, leaving an item without an icon
 * untouched.
 */
package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        // mutate() gives this icon its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
