package app.feed.article;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent-search suggestions of the list's search field (saved on every search).
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.me.contro.te.video.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
