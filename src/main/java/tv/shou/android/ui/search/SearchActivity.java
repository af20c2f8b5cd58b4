/*
 * Hosts search results in two pager tabs, users (logical tab 0) and apps (logical tab 1), fed by
 * ACTION_SEARCH intents from the toolbar SearchView. handleSearchIntent keeps the query, saves it
 * as a recent suggestion and gives it to both fragments, but only the tab on screen searches at
 * once; the other runs its pending query when onPageSelected selects it. mapTabIndex turns pager
 * positions into logical tabs, swapping them in RTL. Fragment fields are filled by the adapter in
 * getItem and instantiateItem, and stay null until a page exists.
 */
package tv.shou.android.ui.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.shou.android.R;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.widget.PagerSlidingTabStrip;

public class SearchActivity extends ToolbarActivity{

    @BindView(R.id.search_tabs)
    PagerSlidingTabStrip mTabs;
    @BindView(R.id.search_pager)
    ViewPager mPager;
    /**
     * Indexed by logical tab; its length is the page count.
     */
    private String[] tabTitles;


    /**
     * Latest search text; pages created later receive it through newInstance.
     */
    private String query;

    // Link to view to close focus when done search
    private SearchView searchView;

    /**
     * Null until the pager instantiates the page, which is why every use checks for null.
     */
    private UserSearchFragment userSearchFragment;
    private AppSearchFragment appSearchFragment;

    // RTL layout will change tab order
    private int currentTab = SystemUtils.isRtl() ? 1 : 0;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Must be loaded before setupPager, because getCount reads its length.
        tabTitles = getResources().getStringArray(R.array.search_tabs);

        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        // Runs before setupPager, so query is already set when getItem builds the pages; the
        // fragments are still null here, so the first search reaches them only through their
        // arguments.
        handleSearchIntent(getIntent());
        setupPager();
    }



    private void setupPager() {
        // With only two pages, a limit of 2 keeps both fragments alive, so the fields keep
        // pointing at live pages.
        mPager.setOffscreenPageLimit(2);
        mTabs.setTextColorResource(R.drawable.pager_sliding_selector);
        mPager.setAdapter(pagerAdapter);
        mTabs.setOnPageChangeListener(pageChangeListener);
        mTabs.setViewPager(mPager);
        // The strip is laid out left to right in every locale; the RTL order comes from
        // mapTabIndex instead.
        ViewCompat.setLayoutDirection(mTabs, ViewCompat.LAYOUT_DIRECTION_LTR);
        // Position 1 in RTL and 0 otherwise; mapTabIndex turns both into logical tab 0, the users
        // page.
        mPager.setCurrentItem(currentTab);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so getIntent returns the latest search.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        final String action = intent.getAction();

        // Other actions leave the query and the pages unchanged.
        if (Intent.ACTION_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);

            getSupportActionBar().setTitle(query);
            // searchView is null until onCreateOptionsMenu runs, so the intent handled in onCreate
            // skips this block.
            if (null != searchView) {
                // Show current query text
                searchView.setQuery(query, false);

                ((SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text)).dismissDropDown();
            }

            // save query for later suggestion
            new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE).saveRecentQuery(query, null);

            // Only the current tab searches right away, the other waits until selected
            if (null != appSearchFragment) {
                // setQuery marks the query pending only when it differs from the fragment's
                // current one, so repeating the same search does not reload.
                appSearchFragment.setQuery(query);
                if(currentTab == 1)
                    appSearchFragment.applyPendingQuery();
            }

            if (null != userSearchFragment) {
                userSearchFragment.setQuery(query);
                if(currentTab == 0)
                    userSearchFragment.applyPendingQuery();
            }

            // Close focus of user
            if (null != searchView) {
                searchView.clearFocus();
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pager positions are converted first, so the cases always refer to logical tabs.
            currentTab = mapTabIndex(position);
            switch (currentTab){
                case 0:
                    if(userSearchFragment!=null){
                        userSearchFragment.applyPendingQuery();
                    }
                    break;
                case 1:
                    if (appSearchFragment != null)
                        appSearchFragment.applyPendingQuery();
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // With the searchable info set, queries submitted from the view come back as ACTION_SEARCH
        // intents handled by handleSearchIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Shown expanded rather than as an icon.
        searchView.setIconified(false);
        return true;
    }



    /**
     * FragmentPagerAdapter calls getItem only for positions the fragment manager has no fragment
     * for yet.
     */
    public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int i) {

            // Titles are looked up by logical tab, so in RTL position 0 shows the second title.
            return tabTitles[mapTabIndex(i)];
        }

        @Override
        public Fragment getItem(int i) {

            BaseSearchFragment fragment;

            // Any index other than 0 or 1 also yields a users page.
            switch (mapTabIndex(i)){
                case 0:
                    fragment = userSearchFragment = UserSearchFragment.newInstance(query);
                    break;
                case 1:
                    fragment = appSearchFragment = AppSearchFragment.newInstance(query);
                    break;
                default:
                    fragment = userSearchFragment = UserSearchFragment.newInstance(query);
                    break;
            }
            return fragment;
        };

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // A page the fragment manager restored does not pass through getItem, so the tab
            // fields are taken from what the pager gets here.
            Object fragment = super.instantiateItem(container, i);
            if (fragment instanceof AppSearchFragment) {
                appSearchFragment = (AppSearchFragment) fragment;
            } else {
                // Every page that is not an app search is taken to be the user search.
                userSearchFragment = (UserSearchFragment) fragment;
            }
            return fragment;
        }
    };

    // In RTL layouts the order of the two pages is reversed
    private int mapTabIndex(int index){
        // In RTL, position 0 maps to 1 and 1 maps to 0; any other index, and every index in LTR,
        // is returned unchanged.
        if (SystemUtils.isRtl()) {
            switch (index) {
                case 0:
                    return 1;
                case 1:
                    return 0;
            }
        }
        return index;
    };

}
