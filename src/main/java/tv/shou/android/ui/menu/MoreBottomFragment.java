/*
 * Shows a bottom-sheet dialog for one cast: the app and device that made it, share, quality and
 * report entries, and paged lists of the cast's viewers and likers. newInstance packs the cast id,
 * app, device, private flag and height into arguments, and onCreate unpacks them. onCreateView
 * binds the views, fills in the app and device rows, then starts loadAudience. When the audience
 * arrives it is stored in a field, and the pager adapter and both list adapters read that field
 * whenever they count or draw rows. Menu and avatar clicks go to one handler that passes them to a
 * listener the host sets.
 */
package tv.shou.android.ui.menu;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Audience;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Device;
import tv.shou.android.api.model.User;
import tv.shou.android.ui.app.AppVideoDetailActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.util.ViewCache;
import tv.shou.android.widget.TabBarView;

/**
 * Implements OnClickListener so the menu entries and every avatar share one handler, which relays
 * to clickListener.
 */
public class MoreBottomFragment extends com.trello.rxlifecycle2.components.support.RxAppCompatDialogFragment implements View.OnClickListener {

    /**
     * Key for the audience request; null if the fragment was built without arguments.
     */
    private String castId;
    /**
     * Null until a load succeeds; getUsers, the pager count and the row counts all read it.
     */
    private Audience audience;
    private App app;
    private Device device;
    private CastAPI castApi;
    /**
     * Cached per created view so the pager gets the same ListView each time it asks for a page.
     */
    private ListView viewersList;
    private ListView likersList;


    /**
     * Stays null until setClickListener gets a non-null value; until then clicks are dropped.
     */
    private View.OnClickListener clickListener;

    @BindView(R.id.app_name)
    TextView mAppName;
    @BindView(R.id.platform)
    TextView mPlatform;
    @BindView(R.id.model)
    TextView mModel;
    @BindView(R.id.app_icon)
    SimpleDraweeView mAppIconView;
    @BindView(R.id.app_action)
    Button mAppActionView;

    @BindView(R.id.viewTabs)
    TabBarView mTabBarView;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;

    @BindView(R.id.menu_share)
    View mShare;
    @BindView(R.id.menu_quality)
    View mQuality;
    @BindView(R.id.menu_report)
    View mReport;

    @BindView(R.id.loading)
    View mLoading;
    @BindView(R.id.error_container)
    View mErrorLayout;
    @BindView(R.id.retry_btn)
    View mRetryBn;
    /**
     * Built once and reused, so a retry only attaches it to the pager again.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Worked out when the app row is bound and read later when the action button is clicked.
     */
    private boolean appInstalled;
    private boolean isPrivateVideo;
    /**
     * Passed to setLayout in onStart as the window height.
     */
    private int height;


    /**
     * Only the id, app and device are taken from the cast. onCreate reads the same keys back, so a
     * key renamed here must also be renamed there.
     */
    public static MoreBottomFragment newInstance(Cast cast, boolean isPrivateVideo, int height) {
        MoreBottomFragment fragment = new MoreBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", cast.id);
        bundle.putParcelable("app", cast.app);
        bundle.putParcelable("device", cast.device);
        bundle.putBoolean("is_private_video", isPrivateVideo);
        bundle.putInt("height", height);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override public void onStart() {
        super.onStart();
        // Large screens get a fixed 480dp width, converted to pixels. Otherwise MATCH_PARENT fills
        // the width. The passed height applies in both cases.
        if (DeviceInfo.isLargeScreen(getContext())) {
            getDialog().getWindow().setLayout(DisplayUtils.dpToPx(480.0F), height);
        } else {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        // Lets a tap outside the window close the sheet.
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate because the style must be set before the dialog is built;
        // STYLE_NO_FRAME leaves the look to the bottom-sheet theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);

        castApi = new CastAPI();
        // Without arguments the fields keep their defaults, so castId is null when loadAudience
        // runs.
        if (getArguments() != null) {
            app = getArguments().getParcelable("app");
            device = getArguments().getParcelable("device");
            isPrivateVideo = getArguments().getBoolean("is_private_video");
            castId = getArguments().getString("id");
            height = getArguments().getInt("height");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (!isAdded()) {
            // 重写show方法，让多次show不会报错
            super.show(manager, tag);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_more_sheet, container, false);
        ButterKnife.bind(this, contentView);
        // A sheet shown again gets a new pager, so the lists of the last one are not reused.
        viewersList = null;
        likersList = null;
        // App info is bound first because bindDeviceInfo overwrites mPlatform and mModel. With a
        // device present, the app's platform text is replaced by device.platform_release, and the
        // package name by device.model.
        bindAppInfo();
        bindDeviceInfo();

        // Anchors the window at the bottom centre.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(params);

        mAppIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no app the icon click does nothing and the sheet stays open.
                if (app != null) {
                    AppVideoDetailActivity.start(getActivity(), app);
                    dismiss();
                }
            }
        });


        if (isPrivateVideo) {
            mShare.setVisibility(View.GONE);
        }
        mShare.setOnClickListener(this);
        mQuality.setOnClickListener(this);
        mReport.setOnClickListener(this);
        // A fresh request is made each time the view is created.
        loadAudience();

        mRetryBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and hides the error layout again before the new request.
                loadAudience();
            }
        });
        return contentView;
    }

    /**
     * Shows the spinner and hides the error layout, then requests the audience. On success it
     * stores the audience and attaches the pager. On failure it passes the error to ErrorHandler
     * and shows the error layout with its retry button. The spinner is hidden in both cases.
     */
    private void loadAudience() {
        mLoading.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        castApi.audience(castId).subscribe(new Consumer<Audience>() {
            @Override public void accept(Audience audience) throws Exception {
                MoreBottomFragment.this.audience = audience;
                // The audience must be stored first, because the pager asks for its count and
                // titles as soon as the adapter is set.
                setupViewPager();
                mLoading.setVisibility(View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
                ErrorHandler.handle(throwable);
                mLoading.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Setting the adapter again makes the pager query getCount anew. The page listener is
     * registered before setViewPager links the tab bar to the pager.
     */
    private void setupViewPager() {
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter();
        }
        mViewPager.setAdapter(pagerAdapter);
        mTabBarView.setOnPageChangeListener(pageChangeListener);
        mTabBarView.setViewPager(mViewPager, getActivity());
    }

    /**
     * Selecting a page triggers no action.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
        }
    };

    /**
     * Position 0 maps to viewers and 1 to likers. The result is null if there is no audience, that
     * section is missing, or the position is anything else. A null array gives the list zero user
     * rows.
     */
    private User[] getUsers(int position) {
        User[] users = null;
        if (audience != null) {
            if (position == 0 && audience.viewers != null) {
                users = audience.viewers.data;
            } else if (position == 1 && audience.likers != null) {
                users = audience.likers.data;
            }
        }
        return users;
    }

    /**
     * Each list is inflated and given its adapter once per view, then cached. A later audience
     * never rebuilds an existing list. This reads audience.viewers or audience.likers directly, so
     * that section must be non-null. Any position other than 0 is treated as likers.
     */
    private ListView getListView(int position) {
        ListView listView;
        if (position == 0) {
            if (viewersList == null) {
                viewersList = (ListView) getActivity().getLayoutInflater().inflate(R.layout.fragment_more_bottom_list, null);
                // The more row is added only when the total exceeds 100. A total of 150 adds it; a
                // total of exactly 100 does not.
                viewersList.setAdapter(createAdapter(getUsers(position), audience.viewers.total > 100, false));
            }
            listView = viewersList;
        } else {
            if (likersList == null) {
                likersList = (ListView) getActivity().getLayoutInflater().inflate(R.layout.fragment_more_bottom_list, null);
                likersList.setAdapter(createAdapter(getUsers(position), audience.likers.total > 100, true));
            }
            listView = likersList;
        }
        return listView;
    }

    private ListAdapter createAdapter(User[] users, boolean showMoreItem, boolean showLikers) {
        return new UserListAdapter(users, showMoreItem, showLikers);
    }

    /**
     * Supplies one ListView page per tab, plus the tab icons the tab bar asks for.
     */
    private class TabPagerAdapter extends PagerAdapter implements TabBarView.TabProvider {

        /**
         * Indexed by page position: 0 is viewers, 1 is likers.
         */
        private int[] tabIcons = new int[]{R.drawable.ic_more_users, R.drawable.ic_more_likes};

        @Override
        public int getCount() {
            // The likers page appears only when likers exist with a total above 0. With likers
            // null or a total of 0 the pager shows viewers alone.
            return (audience != null && audience.likers != null && audience.likers.total > 0) ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is the ListView itself.
            return view.equals(o);
        }

        @Override public CharSequence getPageTitle(int position) {
            // Tab titles are counts, such as "42". Page 0 reads audience.viewers directly.
            return position == 0 ? String.valueOf(audience.viewers.total) : String.valueOf(audience.likers.total);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView listView = getListView(position);
            // The cached list is added at full size.
            container.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeViewAt(position);
        }

        @Override
        public int getPageIconResId(int position) {
            // Holds two icons, matching the largest page count.
            return tabIcons[position];
        }
    }

    /**
     * Lists users, plus an optional last row giving the number not shown.
     */
    private class UserListAdapter extends BaseAdapter {
        private User[] users;
        private boolean showMoreItem;
        private boolean showLikers;

        public UserListAdapter(User[] users, boolean showMoreItem, boolean showLikers) {
            this.users = users;
            this.showMoreItem = showMoreItem;
            this.showLikers = showLikers;
        }

        @Override
        public int getCount() {
            int count = users == null ? 0 : users.length;
            // For example, 100 users with showMoreItem gives 101 rows.
            return showMoreItem ? (count + 1) : count;
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled user rows and the more row from being swapped.
            return showMoreItem ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The more row sits at index users.length, one past the last user.
            return (showMoreItem && users.length == position) ? 1 : 0;
        }

        public User getUser(int i) {
            // Returns null for the more row's index.
            return i >= users.length ? null : users[i];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_more_bottom_item, parent, false);
                }

                User user = getUser(position);

                // Child views are found through ViewCache, keyed by the row view and id.
                SimpleDraweeView avatarView = findView(convertView, R.id.avatar);
                TextView displayName = findView(convertView, R.id.display_name);
                TextView userName = findView(convertView, R.id.user_name);
                displayName.setText(user.display_name);
                userName.setText(user.username);
                avatarView.setImageURI(user.avatar.small_url);
                // The user is stored in the tag, so the relayed click listener can tell which user
                // was tapped.
                avatarView.setTag(user);
                avatarView.setOnClickListener(MoreBottomFragment.this);

                // Badge code 0 for moderators, 2 for verified users, -1 otherwise. Role is tested
                // first, so a verified moderator gets 0.
                if (TextUtils.equals(user.role, "moderator")) {
                    TextBadges.setBadgeSized(getContext(), displayName, 0, 12.0F);
                } else if (user.is_verified) {
                    TextBadges.setBadgeSized(getContext(), displayName, 2, 12.0F);
                } else {
                    TextBadges.setBadgeSized(getContext(), displayName, -1, 12.0F);
                }
            } else {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_more_bottom_item_other, parent, false);
                }

                // The more row pairs a label with the remaining count. For example, a likers total
                // of 250 with 100 listed users shows 150.
                TextView text = findView(convertView, R.id.text);
                TextView count = findView(convertView, R.id.count);

                text.setText(showLikers ? R.string.more_sheet_more_likers : R.string.more_sheet_more_viewers);
                // Number of users not shown in the list
                count.setText(String.valueOf((showLikers ? audience.likers.total : audience.viewers.total) - users.length));
            }
            return convertView;
        }
    }

    // Clicks on the menu entries and avatars are forwarded to this listener
    public void setClickListener(View.OnClickListener listener) {
        // A null argument is ignored, so this cannot clear a listener once it is set.
        if (listener != null) {
            this.clickListener = listener;
        }
    }

    /**
     * With no app the views keep their inflated state. The action button shows only for platform
     * "android" with a non-empty package name, labelled open or install by whether the package is
     * installed.
     */
    private void bindAppInfo() {
        if (app != null) {
            mAppName.setText(app.label);
            mPlatform.setText(app.platform);
            mModel.setText(app.package_name);
            mAppIconView.setImageURI(app.icon.medium_url);

            if ("android".equalsIgnoreCase(app.platform) && !TextUtils.isEmpty(app.package_name)) {
                appInstalled = AppUtils.isPackageInstalled(getActivity(), app.package_name);
                if (appInstalled) {
                    mAppActionView.setText(R.string.activity_account_btn_open);
                } else {
                    mAppActionView.setText(R.string.activity_account_btn_install);
                }
                mAppActionView.setVisibility(View.VISIBLE);
                mAppActionView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Installed apps are launched. Otherwise a download event is logged with
                        // the label and package name, and the store page opens. The sheet is
                        // dismissed either way.
                        if (appInstalled) {
                            AppUtils.launchApp(getContext(), app.package_name);
                        } else {
                            ShouApplication.logEventWithParams(getContext(), "game_download", new String[]{"name", "package_name"}, new String[]{app.label, app.package_name});
                            AppUtils.openMarketPage(getContext(), app.package_name, app.detail_url);
                        }
                        dismiss();
                    }
                });
            } else {
                mAppActionView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Any platform other than "android" gets the iOS icons, and a model containing "iPad" gets the
     * tablet icon. With no device, the app's platform and package texts stay.
     */
    private void bindDeviceInfo() {
        if (device != null) {
            if ("android".equalsIgnoreCase(device.platform)) {
                mPlatform.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform_android, 0, 0, 0);
                mModel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_android, 0, 0, 0);
            } else {
                mPlatform.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform_ios, 0, 0, 0);
                if (device.model.contains("iPad")) {
                    mModel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_ipad, 0, 0, 0);
                } else {
                    mModel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_iphone, 0, 0, 0);
                }
            }
            mPlatform.setText(device.platform_release);
            mModel.setText(device.model);
        }
    }

    /**
     * T is taken from the caller's variable type, so a view of another class fails with
     * ClassCastException at the assignment.
     */
    public static <T extends View> T findView(View convertView, int id) {
        return ViewCache.findCachedView(convertView, id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Relays menu and avatar clicks to clickListener, if one is set.
     */
    @Override public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
