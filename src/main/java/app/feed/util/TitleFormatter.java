package app.feed.util;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.me.contro.te.video.R;

/**
 * The toolbar title of a module: its name as plain text (HTML entities decoded), or the app's
 * name when it has none.
 */
public final class TitleFormatter {
    private TitleFormatter() {
    }

    public static String format(Context context, String name) {
        if (TextUtils.isEmpty(name))
            return context.getString(R.string.app_name);
        return Html.fromHtml(name).toString().trim();
    }
}
