package tv.shou.android.ui.search;

import android.text.TextUtils;

import tv.shou.android.base.BaseListFragment;

/**
 * Holds a query until its tab is shown; subclasses do the actual search in runSearch.
 */
public abstract class BaseSearchFragment<T> extends BaseListFragment<T> {

    // Query is created at search activity
    // Need to post to corresponding fragment after tab be ready to search
    protected boolean pendingSearch;
    protected String query;

    public void setQuery(String query){
        // The same text, or null twice, leaves pendingSearch unchanged, so a repeated query does
        // not run again.
        if(!TextUtils.equals(query, this.query)) {
            this.query = query;
            pendingSearch = true;
        }
    }

    public void applyPendingQuery() {
        if (pendingSearch) {
            // Cleared before running, so a later call searches again only after a new setQuery.
            pendingSearch = false;
            runSearch(query);
        }
    }

    public abstract void runSearch(String query);
}
