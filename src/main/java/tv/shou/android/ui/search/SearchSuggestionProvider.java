/*
 * Content provider keeping recent search queries under AUTHORITY, which SearchActivity fills
 * through SearchRecentSuggestions.
 */
package tv.shou.android.ui.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "tv.shou.android.provider.searchsuggestion";
    public final static int MODE = DATABASE_MODE_QUERIES;


    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
