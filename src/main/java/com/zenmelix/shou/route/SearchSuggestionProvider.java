/*
 * Serves recent search queries as suggestions from the authority that SearchActivity saves each
 * submitted query to.
 */
package com.zenmelix.shou.route;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        setupSuggestions("tv.shou.android.provider.searchsuggestion", DATABASE_MODE_QUERIES);
    }
}
