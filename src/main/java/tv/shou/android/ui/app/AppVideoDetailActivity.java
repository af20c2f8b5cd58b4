/*
 * Shows one app's page: a header with poster, icon, name and an open or install button, over a
 * pager of three ScrollableFragment lists. Each list reports its scroll through onScrolled, which
 * turns it into a header translation clamped at minHeaderTranslation and a 0 to 1 fraction. The
 * fraction fades in the toolbar and blends the status bar from black to dark red, for the list on
 * the selected page only. On a page change the new page's list is moved by adjustScroll to line up
 * with the header. Pager positions and logical tab indexes meet through mirrorTabPosition, which
 * swaps the outer tabs under RTL.
 */
package tv.shou.android.ui.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.vec.util.BitmapCache;
import io.vec.util.VolleyHelper;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AppAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.base.ScrollableFragment;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.widget.PagerSlidingTabStrip;

public class AppVideoDetailActivity extends ToolbarActivity implements View.OnClickListener, ScrollableFragment.ScrollListener {

    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.tabs)
    PagerSlidingTabStrip mTabs;
    @BindView(R.id.header)
    View mHeaderView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.app_thumbnail)
    NetworkImageView mThumbnailView;
    @BindView(R.id.app_icon)
    ImageView mIconView;
    @BindView(R.id.app_name)
    TextView mAppNameView;
    @BindView(R.id.app_action)
    Button mActionBtn;

    private ImageLoader imageLoader;

    /**
     * Lowest translation the header may take, set in setupHeader to -headerHeight + toolbarHeight
     * + tabHeight so the toolbar and tab strip stay on screen; a header of 200 plus tabs of 48 and
     * a toolbar of 56 give -248 + 56 + 48 = -144.
     */
    private int minHeaderTranslation;
    private int statusBarFromColor;
    private int statusBarToColor;
    private int toolbarColor;
    /**
     * Last value worked out in translationOffset; any tab's scroll updates it, not just the
     * visible one's, and onPageSelected hands it to adjustScroll.
     */
    private int headerTranslation;
    /**
     * The banner height plus the tab strip's; fragments read it through getHeaderHeight to size
     * their blank top row.
     */
    private int headerHeight;
    private int tabHeight;

    private String[] tabTitles;
    private String appId;

    private App appInfo;
    private AppInfoFragment infoFragment;
    private AppVideosFragment videosFragment;
    private AppRelatedFragment relatedFragment;
    private Disposable subscription = Disposables.empty();
    private SectionsAdapter pagerAdapter;
    private boolean installed;
    /**
     * Pager position of the selected page, set in onPageSelected.
     */
    private int currentTab = 0;
    /**
     * Created only on API 19, where applyStatusBarTint paints through it; later versions set the
     * window's status bar color.
     */
    private SystemBarTintManager tintManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppVideoDetailActivity.super.getWindow().setBackgroundDrawableResource(R.color.shou_white);

        imageLoader = VolleyHelper.getInstance(getApplicationContext()).getImageLoader();

        Resources resource = this.getResources();
        tabTitles = resource.getStringArray(R.array.app_tabs);
        statusBarFromColor = ContextCompat.getColor(this, android.R.color.black);
        statusBarToColor = ContextCompat.getColor(this, R.color.shou_red_dark);

        setContentView(R.layout.activity_app);
        ButterKnife.bind(this);

        // API 19 lacks a window status bar color, so a tint manager stands behind the bar,
        // starting black to match statusBarFromColor.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            tintManager = createTintManager();
            tintManager.setStatusBarTintColor(Color.BLACK);
        }

        // Both setups read bound views, so they must run after ButterKnife.bind; setupHeader also
        // fixes headerHeight and minHeaderTranslation before any list asks for them.
        setupToolbar();
        setupHeader();

        appId = getIntent().getStringExtra("appId");

        // The success callback stores the App for onClick and sets the action button. Failures go
        // to ErrorHandler.handle.
        subscription = new AppAPI().show(appId).compose(this.<App>bindToLifecycle())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) {
                        handleApp((App) o);
                    }

                    private void handleApp(App app) {
                        appInfo = app;
                        updateActionButton(app);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) {
                        handleError((Throwable) o);
                    }

                    private void handleError(Throwable throwable) {
                        ErrorHandler.handle(throwable);
                    }
                });

        // getItem passes appId to each new fragment, so appId has to be read before the adapter is
        // installed.
        pagerAdapter = new SectionsAdapter(getSupportFragmentManager());

        // Layout direction 0 is left to right: the strip itself never flips, and RTL order comes
        // from mirrorTabPosition instead.
        ViewCompat.setLayoutDirection(mTabs, 0);
        mPager.setAdapter(pagerAdapter);
        // With three tabs this keeps every page's fragment alive, so each list keeps its view and
        // scroll while another page is shown.
        mPager.setOffscreenPageLimit(3);
        mTabs.setOnPageChangeListener(pageChangeListener);
        mTabs.setViewPager(mPager);
        mPager.setCurrentItem(SystemUtils.isRtl() ? 2 : 0);
    }

    private void setupToolbar() {
        mToolbar.setTitle(getIntent().getStringExtra("appName"));
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.finishAfterTransition(AppVideoDetailActivity.this);
            }
        });
        toolbarColor = ContextCompat.getColor(this, R.color.toolbar_color);
        setSupportActionBar(mToolbar);
        applyToolbarAlpha(0);
    }

    private void setupHeader() {
        tabHeight = getResources().getDimensionPixelSize(R.dimen.app_tab_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.app_header_height) + tabHeight;
        // The measured height is only a fallback, as before layout it may still be 0; the theme's
        // actionBarSize replaces it when it resolves.
        int toolbarHeight = mToolbar.getHeight();

        TypedValue value = new TypedValue();
        if (this.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        minHeaderTranslation = -headerHeight + toolbarHeight + tabHeight;

        mPager.setOffscreenPageLimit(3);

        Intent intent = getIntent();
        mTabs.setTextColorResource(R.drawable.pager_sliding_selector);
        mActionBtn.setOnClickListener(this);
        mAppNameView.setText(intent.getStringExtra("appName"));
        ViewCompat.setTransitionName(mThumbnailView, "detail:header:image");

        String imageUrl = intent.getStringExtra("detail:header:image");
        if (!TextUtils.isEmpty(imageUrl)) {
            // A bitmap already in BitmapCache is shown at once and the URL is still set on the
            // view; without one the view loads the URL with a black placeholder as default.
            Bitmap cachedBitmap = BitmapCache.instance.getBitmap(imageUrl);
            if (cachedBitmap != null) {
                mThumbnailView.setImageBitmap(cachedBitmap);
                mThumbnailView.setImageUrl(imageUrl, imageLoader);
            } else {
                mThumbnailView.setImageUrl(imageUrl, imageLoader);
                mThumbnailView.setDefaultImageResId(R.drawable.cast_placeholder_black);
            }
        }

        Picasso.with(this).load(intent.getStringExtra("icon"))
                .placeholder(R.drawable.app_placeholder)
                .fit().centerCrop().into(mIconView);
    }

    /**
     * The button shows only for an app whose platform is android, in any letter case, with a
     * package name; it gets the open label when that package is installed and the install label
     * otherwise, and installed then steers onClick. A null platform fails the test and hides the
     * button.
     */
    private void updateActionButton(App info) {
        if ("android".equalsIgnoreCase(info.platform)) {
            if (!TextUtils.isEmpty(info.package_name)) {
                installed = AppUtils.isAppInstalled(this, info.package_name);
                if (installed) {
                    mActionBtn.setText(R.string.activity_account_btn_open);
                } else {
                    mActionBtn.setText(R.string.activity_account_btn_install);
                }
                mActionBtn.setVisibility(View.VISIBLE);
            } else {
                mActionBtn.setVisibility(View.GONE);
            }
        } else {
            mActionBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public void onHeaderTouch(MotionEvent event) {

    }

    @Override
    public void onScrolled(int tabIndex, AbsListView view, View footerView) {
        int scrollEndY = computeScrollOffset(view, footerView);
        translationOffset(tabIndex, scrollEndY);
    }

    private void translationOffset(int tabIndex, int scrollEndY) {
        // Scrolling down moves the header up by the same distance until it reaches
        // minHeaderTranslation: with the numbers above, a scroll of 100 gives -100 and one of 400
        // gives -144.
        headerTranslation = Math.max(-scrollEndY, minHeaderTranslation);
        int bannerHeight = getResources().getDimensionPixelSize(R.dimen.app_header_banner_height);
        // The toolbar fades in over the part of the banner it does not cover; a banner of 180 and
        // a toolbar of 56 give a range of 124.
        int scrollRangeY = bannerHeight - mToolbar.getHeight();
        int position = mirrorTabPosition(tabIndex);
        float fraction = 0.0F;
        // Only the fragment on the visible page moves the header.
        if (currentTab == position) {
            mHeaderView.setTranslationY(headerTranslation);
            if (scrollEndY > 0 && headerHeight > 0) {
                // The fraction is the scroll's share of that range, capped at 1: a scroll of 62
                // over 124 gives 0.5. At zero or less scroll it stays 0.
                fraction = (float) Math.min(Math.max(scrollEndY, 0), scrollRangeY) / (float) scrollRangeY;
            }
            applyToolbarAlpha(fraction);
            applyStatusBarTint(fraction);
        }
    }

    // Approximates the list's scroll offset from its first visible child.
    public int computeScrollOffset(AbsListView view, View footerView) {
        // Row 0 is the fragment's blank header row. Once it has scrolled off (first visible index
        // 1 or more) its height is added, and each row above the top child is counted at the top
        // child's height. First index 3, top at -20, rows of 100 and a blank row of 248 give 20 +
        // 300 + 248 = 568. A list with no children gives 0.
        View topChild = view.getChildAt(0);
        if (topChild != null) {
            int firstVisibleItemIndex = view.getFirstVisiblePosition();
            int top = topChild.getTop();
            int header = 0;
            if (firstVisibleItemIndex >= 1) {
                header = footerView.getHeight();
            }
            return -top + firstVisibleItemIndex * topChild.getHeight() + header;
        }
        return 0;
    }

    private void applyToolbarAlpha(float fraction) {
        // Alpha grows linearly with the fraction, 0.5 giving 127, for both the background in
        // toolbarColor's RGB and the white title.
        int alpha = (int) (255 * fraction);
        mToolbar.setBackgroundColor(Color.argb(alpha, Color.red(toolbarColor), Color.green(toolbarColor), Color.blue(toolbarColor)));
        mToolbar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));
    }

    /**
     * Blends each channel from statusBarFromColor at fraction 0 to statusBarToColor at 1; for a
     * channel going from 0 to 200, fraction 0.25 gives 50. Below API 19 nothing changes.
     */
    @TargetApi(19)
    private void applyStatusBarTint(float fraction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int r = blendChannel(Color.red(statusBarFromColor), Color.red(statusBarToColor), 1 - fraction);
            int g = blendChannel(Color.green(statusBarFromColor), Color.green(statusBarToColor), 1 - fraction);
            int b = blendChannel(Color.blue(statusBarFromColor), Color.blue(statusBarToColor), 1 - fraction);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                tintManager.setStatusBarTintColor(Color.rgb(r, g, b));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.rgb(r, g, b));
            }
        }
    }

    /**
     * Weighted mix: fraction is fromColor's share and 1 - fraction is toColor's, so callers pass 1
     * - fraction to move toward toColor as the scroll grows.
     */
    private int blendChannel(int fromColor, int toColor, float fraction) {
        return (int) (fromColor * fraction + toColor * (1 - fraction));
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        // fragments is keyed by logical index, hence the mirroring; the entry is null while the
        // adapter has not yet created that fragment through getItem.
        @Override
        public void onPageSelected(int position) {
            currentTab = position;
            ScrollableFragment fragment = (ScrollableFragment) pagerAdapter.getFragments().get(mirrorTabPosition(position));
            if (fragment != null) {
                fragment.adjustScroll(headerTranslation, minHeaderTranslation);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mPager.requestDisallowInterceptTouchEvent(state != 0);
        }
    };

    public class SectionsAdapter extends FragmentPagerAdapter {

        /**
         * Fragments keyed by logical tab index (0 info, 1 videos, 2 related), as filled in getItem().
         */
        private SparseArrayCompat<ScrollableFragment> fragments = new SparseArrayCompat<ScrollableFragment>();

        public SectionsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[mirrorTabPosition(position)];
        }

        /**
         * FragmentPagerAdapter calls this only for a position whose fragment it does not yet hold,
         * so the map lists only fragments made by this adapter instance.
         */
        @Override
        public Fragment getItem(int position) {
            ScrollableFragment fragment = null;
            switch (mirrorTabPosition(position)) {
                case 0:
                    infoFragment = AppInfoFragment.newInstance(appId);
                    fragments.put(0, infoFragment);
                    fragment = infoFragment;
                    break;
                case 1:
                    videosFragment = AppVideosFragment.newInstance(appId);
                    fragments.put(1, videosFragment);
                    fragment = videosFragment;
                    break;
                case 2:
                    relatedFragment = AppRelatedFragment.newInstance(appId);
                    fragments.put(2, relatedFragment);
                    fragment = relatedFragment;
                    break;
            }
            return fragment;
        }

        public SparseArrayCompat<ScrollableFragment> getFragments() {
            return fragments;
        }
    }

    // Tabs are shown in reverse order when SystemUtils.isRtl() holds.
    private int mirrorTabPosition(int position) {
        if (SystemUtils.isRtl()) {
            switch (position) {
                case 0:
                    position = 2;
                    break;
                case 2:
                    position = 0;
                    break;
            }
        }

        return position;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        subscription.dispose();

        if (subscription != null) {
            subscription.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_action:
                if (appInfo != null) {
                    ShouApplication.trackEvent(this, "Content consumption", "Game opened", appInfo.package_name);
                    if (installed) {
                        AppUtils.launchApp(this, appInfo.package_name);
                    } else {
                        AppUtils.openInstallPage(this, appInfo.package_name, appInfo.detail_url);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Packs what the header needs before the app request returns: id, label, medium icon URL and,
     * when there is a poster, its medium URL under the thumbnail's transition name. app.icon must
     * not be null.
     */
    public static void start(Activity fromActivity, App app) {

        Intent intent = new Intent(fromActivity, AppVideoDetailActivity.class);
        intent.putExtra("appId", app.id);
        intent.putExtra("appName", app.label);
        intent.putExtra("icon", app.icon.medium_url);
        if (app.poster != null) {
            intent.putExtra("detail:header:image", app.poster.medium_url);
        }
        fromActivity.startActivity(intent);
    }
}
