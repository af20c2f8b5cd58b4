/*
 * Runs a search screen with a video tab and an app tab. A search intent sets the query, saves it
 * as a recent suggestion and passes it to whichever result fragments exist. The pager's factory
 * creates each fragment with the query current at that moment. The fragment fields stay null until
 * the pager builds a page, so every use checks them. Selecting a tab maps the pager position
 * through mirrorTabPosition, stores it in currentTab and refreshes that tab's fragment; a new
 * query refreshes only the fragment of currentTab.
 */
package com.zenmelix.shou.route;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.t;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ai;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.PermissionUtil;
import io.vec.util.widget.PagerSlidingTabStrip;

import tv.shou.android.R;

public class SearchActivity extends BaseActivity {

    @Bind(R.id.search_pager)
    ViewPager mPager;
    @Bind(R.id.search_tabs)
    PagerSlidingTabStrip mTabs;

    private SearchView searchView;
    /**
     * Under isRtl this starts at pager position 1, which mirrorTabPosition maps to the video tab
     * (0), so the first page shown is the video tab in either direction.
     */
    private int currentTab = PermissionUtil.isRtl() ? 1 : 0;
    private String[] tabTitles;

    /**
     * Last submitted query; the factory hands it to each fragment it creates, so a page built
     * after a search starts with that query.
     */
    private String query;
    private SearchVideoFragment videoFragment;
    private SearchAppFragment appFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        getSupportActionBar().b(false);

        // Loaded before setupTabs because the adapter's count and titles read this array.
        tabTitles = getResources().getStringArray(R.array.search_tabs);

        setContentView(R.layout.activity_search);
        // Must run before setupTabs, which dereferences mPager and mTabs that are filled here.
        ButterKnife.bind(this);
        setupActionBar(true);

        // Runs before the pager exists so query is already set when the factory first builds
        // pages; the fragment fields and searchView are not yet assigned then, so nothing is
        // refreshed.
        handleSearchIntent(getIntent());
        setupTabs();
    }

    private void setupTabs() {
        // Keeps pages up to two positions away from the current one attached rather than
        // destroyed.
        mPager.setOffscreenPageLimit(2);
        mTabs.setTextColorResource(R.drawable.pager_sliding_selector);
        mPager.setAdapter(pagerAdapter);
        mTabs.setOnPageChangeListener(pageChangeListener);
        mTabs.setViewPager(mPager);
        ai.d(mTabs, 0);
        mPager.setCurrentItem(currentTab);
    }

    public t pagerAdapter = new t(getSupportFragmentManager()) {

        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[mirrorTabPosition(position)];
        }

        @Override
        public Fragment a(int position) {
            SearchTabFragment fragment;
            // Worked case under isRtl: position 0 maps to 1 and builds the app fragment; any value
            // other than 1 falls to the video fragment.
            switch (mirrorTabPosition(position)) {
                case 0:
                    default:
                    // Each call makes a new fragment and overwrites the field, so the field tracks
                    // the latest page built for that tab.
                    videoFragment = SearchVideoFragment.newInstance(query);
                    fragment = videoFragment;
                    break;
                case 1:
                    appFragment = SearchAppFragment.newInstance(query);
                    fragment = appFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager restored does not pass through the factory above, so the
            // tab fields are taken from what the pager gets here.
            Object fragment = super.instantiateItem(container, position);
            // Any page that is not a SearchAppFragment is cast to SearchVideoFragment, so another
            // fragment type would raise ClassCastException here.
            if (fragment instanceof SearchAppFragment) {
                appFragment = (SearchAppFragment) fragment;
            } else {
                videoFragment = (SearchVideoFragment) fragment;
            }
            return fragment;
        }
    };

    private ViewPager.f pageChangeListener = new ViewPager.i() {
        public void b(int position) {
            // currentTab keeps the logical tab (0 video, 1 app), not the pager position, and
            // handleSearchIntent compares against it.
            currentTab = mirrorTabPosition(position);

            switch (currentTab) {
                case 0:
                    if (videoFragment != null) {
                        // Refreshing on selection is how a tab that was not current during a
                        // search picks up the query given to it by setQuery.
                        videoFragment.refresh();
                    }
                    break;
                case 1:
                    if (appFragment != null) {
                        appFragment.refresh();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent keeps getIntent in step with the search being shown.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        // Other actions leave the query, title and fragments unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            this.query = query;
            getSupportActionBar().a(query);

            if (searchView != null) {
                // Passing false updates the text without submitting it; the suggestion dropdown is
                // then closed.
                searchView.setQuery(query, false);
                ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text))
                        .dismissDropDown();
            }

            ShouApplication.trackEvent(SearchActivity.this, "Content saving sharing",
                    "Search", query);
            // The authority and mode 1 (DATABASE_MODE_QUERIES) must match
            // SearchSuggestionProvider's setupSuggestions call for the query to be stored.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "tv.shou.android.provider.searchsuggestion",
                    1);
            suggestions.saveRecentQuery(query, null);

            // Both fragments receive the query, but only the one on currentTab refreshes now; the
            // other refreshes when its tab is selected.
            if (appFragment != null) {
                appFragment.setQuery(query);
                if (currentTab == 1) {
                    appFragment.refresh();
                }
            }
            if (videoFragment != null) {
                videoFragment.setQuery(query);
                if (currentTab == 0) {
                    videoFragment.refresh();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Stored so later search intents can write their query back into this field.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // false shows the search field expanded instead of as an icon.
        searchView.setIconified(false);

        return true;
    }

    // Tabs are shown in reverse order when PermissionUtil.isRtl() holds.
    private int mirrorTabPosition(int position) {
        // With isRtl, 0 and 1 swap and any other position is returned unchanged, so 2 stays 2.
        if (PermissionUtil.isRtl()) {
            switch (position) {
                case 0:
                    position = 1;
                    break;
                case 1:
                    position = 0;
                    break;
            }
        }

        return position;
    }
}
