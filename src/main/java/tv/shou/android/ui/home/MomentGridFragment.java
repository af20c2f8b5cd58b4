/*
 * Shows a home grid of moments under a header view that holds a grid of apps, with the user's
 * installed apps listed first. The first page of moments and the app list are requested together
 * and zipped, so loadData receives the moments only once both have arrived. As the grid nears its
 * end, loadNextPage fetches further pages using the token from the X-Shou-Next-Page response
 * header. layoutGrid derives both the moment column width and the app icon size from one container
 * width, and the app adapter and spacing decoration read those shared values. MomentEvent like
 * changes update the cached moments, and tapping a moment opens the whole list at that index.
 */
package tv.shou.android.ui.home;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import retrofit2.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.AppAPI;
import tv.shou.android.api.HomeAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.User;
import tv.shou.android.base.ScrollListFragment;
import tv.shou.android.events.MomentEvent;
import tv.shou.android.ui.app.AppVideoDetailActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.widget.HeaderGridView;

public class MomentGridFragment extends ScrollListFragment<Moment> implements AdapterView.OnItemClickListener {

    //region Member variables
    private UserAPI userApi;
    private HomeAPI homeApi;
    private AppAPI appApi;

    private User user;

    private TextView broadcasterLabel;
    private RecyclerView recyclerView;
    private HeaderGridView gridView;
    private TextView gameLabel;
    /**
     * Created on the first zipped response and reused after that. It is null until then, which
     * layoutGrid checks before re-setting it.
     */
    private AppGridAdapter adapter;
    private GridLayoutManager layoutManager;
    private GridSpacingDecoration itemDecoration;
    /**
     * The first page as the zipped request returned it. It is null until that response arrives,
     * which both the scroll listener and onMomentEvent check.
     */
    private ArrayList<Moment> moments;

    /**
     * Moment thumbnail width in pixels, set by layoutGrid. getView gives it a 16:10 height.
     */
    private int columnWidth;
    /**
     * App cell size in pixels, set by layoutGrid. It is read when app view holders are created
     * and, in multi-window mode, is also returned as their view type.
     */
    private int itemSize;

    /**
     * Token for the next page, taken from the X-Shou-Next-Page header of the latest page. A null
     * or empty token ends paging.
     */
    private String nextPageToken;
    /**
     * loadingNextPage allows only one next-page request at a time. hasMore turns false once a short,
     * empty-token or null page arrives, the first page included.
     */
    private boolean loadingNextPage, hasMore = true;
    //endregion

    public static MomentGridFragment newInstance(String userId) {
        MomentGridFragment f = new MomentGridFragment();

        Bundle args = new Bundle();
        args.putString("UserId", userId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three APIs and the account are set up here, before onViewCreated starts any request.
        homeApi = new HomeAPI();
        userApi = new UserAPI();
        appApi = new AppAPI();
        user = userApi.getAccount();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshColumns();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_grid, container, false);
        ButterKnife.bind(this, v);

        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only on Nougat and later, only in multi-window mode, and only when the width
                // actually changes, the grid is laid out again from the view's own width.
                if (SystemUtils.isAtLeastNougat() && getActivity().isInMultiWindowMode() && (right - left) != (oldRight - oldLeft)) {
                    layoutGrid(right - left);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mListView from the base class must be a HeaderGridView in fragment_app_grid.
        gridView = (HeaderGridView) mListView;

        // insert a header view for the game list
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_app_grid_header, null);
        // The app grid lives inside this header view. Its layout manager starts with one span and
        // its decoration with 8 dp spacing and no header rows; refreshColumns replaces both
        // counts.
        gridView.addHeaderView(headerView);
        recyclerView = (RecyclerView) headerView.findViewById(R.id.gridview);
        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        itemDecoration = new GridSpacingDecoration(DisplayUtils.dpToPx(8), 0);
        recyclerView.addItemDecoration(itemDecoration);
        gameLabel = (TextView) headerView.findViewById(R.id.game);
        broadcasterLabel = (TextView) headerView.findViewById(R.id.broadcaster);
        // Must run after the RecyclerView, the layout manager, the decoration and both labels are
        // assigned, because layoutGrid dereferences all of them once gridView is non-null.
        refreshColumns();

        mListView.setOnItemClickListener(this);

        setEmptyText(R.string.activity_no_games);

        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                // A retry builds a fresh zipped request, which also resets hasMore.
                loadData(setupListeners());
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (moments != null && moments.size() > 0 && totalItemCount > 0) {
                    // Loads more when the last visible position comes within four of the total.
                    // For example, with 24 items, the first visible at 14 and 7 visible, 21 > 20
                    // triggers a request; loadNextPage ignores repeats while one is in flight.
                    if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 4)) {
                        loadNextPage();
                    }
                }
            }
        });

        loadData(setupListeners());
    }

    private Observable<List<Moment>> setupListeners() {
        // Reset so that a refresh or retry can page again after an earlier page ended paging.
        hasMore = true;
        return homeApi.getMoment(null)
                .zipWith(appApi.getApps(), new BiFunction<Response<ArrayList<Moment>>, List<App>, List<Moment>>() {
                    @Override
                    public List<Moment> apply(Response<ArrayList<Moment>> arrayListm, List<App> apps) throws Exception {
                        if (adapter == null) {
                            adapter = new AppGridAdapter(apps);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.setApps(apps);
                        }
                        // A missing body becomes an empty list, so moments is never null after the
                        // first response.
                        moments = arrayListm.body() != null ? arrayListm.body() : new ArrayList<Moment>();
                        nextPageToken = arrayListm.headers().get("X-Shou-Next-Page");
                        // More pages are expected only after a full page of at least 20 with a
                        // non-empty token. Twenty moments with a token keep paging; 19 do not.
                        hasMore = moments != null && moments.size() >= 20 && !TextUtils.isEmpty(nextPageToken);
                        return moments;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void loadNextPage() {
        // At most one request at a time, and none once hasMore is false.
        if (!loadingNextPage && hasMore) {
            loadingNextPage = true;

            homeApi.getMoment(nextPageToken)
                    .subscribe(new Consumer<Response<ArrayList<Moment>>>() {
                        @Override
                        public void accept(Response<ArrayList<Moment>> messagePage) throws Exception {
                            List<Moment> moments = messagePage.body();
                            nextPageToken = messagePage.headers().get("X-Shou-Next-Page");
                            // A null page ends paging.
                            if (moments == null) {
                                hasMore = false;
                                // The flag is cleared on every exit, including in the error
                                // consumer below; otherwise no further page would ever load.
                                loadingNextPage = false;
                            } else {
                                // A short page or a missing token still appends its moments but
                                // stops further paging.
                                if (moments.size() < 20 || TextUtils.isEmpty(nextPageToken)) {
                                    hasMore = false;
                                }

                                addAll(moments);
                                notifyDataChanged();
                                loadingNextPage = false;
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                            // hasMore keeps its value, so the next scroll near the end retries
                            // with the same token.
                            loadingNextPage = false;
                        }
                    });
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        loadData(setupListeners());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view is reused only if it contains an R.id.avatar child; otherwise a new
        // moment item is inflated.
        if (convertView == null || findView(convertView, R.id.avatar) == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_grid_item_moment, parent, false);
        }

        SimpleDraweeView thumbnail = findView(convertView, R.id.video_thumbnail);

        // resize card to match number of columns
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
        // The params change only when the width differs from columnWidth. For example, 504 px wide
        // gives 504 * 10 / 16 = 315 px tall.
        if (layoutParams != null && layoutParams.width != columnWidth) {
            layoutParams.width = columnWidth;
            layoutParams.height = columnWidth * 10 / 16;
        }

        TextView display_name = findView(convertView, R.id.display_name);

        TextView likes = findView(convertView, R.id.likeNum);

        // find moment and snapshot
        final Moment moment = getItem(position);
        if (moment.snapshot != null) {
            thumbnail.setImageURI(moment.snapshot.medium_url);
            // The snapshot URL, or null, is also stored on the cell as a tag under the thumbnail
            // id.
            convertView.setTag(R.id.video_thumbnail, moment.snapshot.medium_url);
        } else {
            thumbnail.setImageURI((String) null);
            convertView.setTag(R.id.video_thumbnail, null);
        }

        // Unlike the cast grid's labels, the like count is shown even when it is zero.
        likes.setText(String.valueOf(moment.likes_count));
        display_name.setText(TextUtils.isEmpty(moment.user.display_name) ? moment.user.username : moment.user.display_name);
        TextBadges.setBadgeByFlag(getActivity(), display_name, moment.user.is_verified);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first getNumColumns positions are treated as the header row. With 2 columns,
        // position 5 maps to moment 3, and positions below 2 are clamped to 0.
        int reposition = position - gridView.getNumColumns();
        position = reposition < 0 ? 0 : reposition;
        // The whole cached list and the current next-page token are passed along with the index.
        MomentActivity.startWithMomentsAndIndex(getActivity(), moments, position, nextPageToken);
    }

    //region Grid layout and updates
    private void refreshColumns() {
        // Uses the full display width; in multi-window mode the layout-change listener supplies
        // the view's width instead.
        layoutGrid(DisplayUtils.displayMetrics.widthPixels);
    }

    private void layoutGrid(int containerWidth) {
        // The minimum moment column width is 240 dp on large layouts and 160 dp elsewhere.
        int minWidth = SystemUtils.isLargeLayout(getActivity()) ? 240 : 160;
        minWidth = DisplayUtils.dpToPx(minWidth);

        int columns = containerWidth / minWidth;
        // At least two columns are used, even when the width fits fewer.
        if (columns <= 1) {
            columns = 2;
        }

        int availableWidth = containerWidth;

        if (gridView != null) {
            // Gutters of (columns + 1) * 8 dp come off the width. At 3 px per dp, 1080 px with a
            // 480 px minimum gives 2 columns, and 1080 - 72 = 1008 makes columnWidth 504.
            availableWidth = containerWidth - DisplayUtils.dpToPx((columns + 1) * 8);
            gridView.setPadding(
                    DisplayUtils.dpToPx(8),
                    DisplayUtils.dpToPx(8),
                    DisplayUtils.dpToPx(8),
                    DisplayUtils.dpToPx(8)
            );

            // The labels' start margins and the decoration's spacing mode are reset to their
            // defaults on every layout.
            setStartMargin(gameLabel, 0);
            setStartMargin(broadcasterLabel, 0);

            if (recyclerView != null) {
                itemDecoration.setInverted(false);
            }
        }

        // Without gridView, the full container width is divided by the column count.
        columnWidth = availableWidth / columns;

        if (gridView != null) {
            gridView.setNumColumns(columns);

            // restore the first visible position after changing the column count
            gridView.setSelection(firstVisiblePosition);
        }

        // initial number of columns for the app grid
        columns = SystemUtils.isLargeLayout(getActivity()) ? 8 : 5;

        // item size for the app grid
        itemSize = (containerWidth - DisplayUtils.dpToPx((columns + 1) * 8)) / columns;

        // increase the number of columns when the size is large
        if (itemSize > columnWidth / 2 && itemSize > minWidth / 2) {
            // Icons wider than both half a moment column and half the minimum width are shrunk,
            // and more columns are added. At 1920 px and 3 px per dp there are 4 moment columns of
            // 450 px and 5 icons of 355 px. Since 355 exceeds both 225 and 240, itemSize becomes
            // 225, columns become max(5, 1920 / 225 = 8) = 8, and itemSize becomes (1920 - 216) /
            // 8 = 213.
            itemSize = columnWidth / 2;
            columns = Math.max(columns, containerWidth / itemSize);

            // recompute optimal item size
            itemSize = (containerWidth - DisplayUtils.dpToPx((columns + 1) * 8)) / columns;
        }

        // layout App grid at the computed item size
        if (recyclerView != null) {
            // The span count and the decoration's column count are kept equal, because
            // getItemOffsets takes the position modulo the decoration's count.
            layoutManager.setSpanCount(columns);
            itemDecoration.setColumnCount(columns);

            if (adapter != null) {
                // Setting the adapter again makes the RecyclerView lay out its items afresh, so
                // new holders pick up the current itemSize.
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Subscribe
    public void onMomentEvent(MomentEvent event){
        // There is nothing to update before the first page has arrived.
        if (moments == null) return;
        // The lookup relies on Moment equality, and only the like flag and the like count are
        // copied across.
        int position = moments.indexOf(event.moment);
        if(position != -1){
            moments.get(position).is_liked_by = event.moment.is_liked_by;
            moments.get(position).likes_count = event.moment.likes_count;
        }
    }

    private void setStartMargin(TextView view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The margin is given in dp and converted before it is set as the start margin, which
        // follows layout direction.
        params.setMarginStart(DisplayUtils.dpToPx(margin));
        view.setLayoutParams(params);
    }
    //endregion

    /**
     * Grid of apps in the header; apps installed by the user appear first.
     */
    private class AppGridAdapter extends RecyclerView.Adapter<AppGridAdapter.AppViewHolder> {
        /**
         * Holds the list passed to setApps after it has been reordered in place.
         */
        private List<App> apps;

        public AppGridAdapter(List<App> apps) {
            setApps(apps);
        }

        public void setApps(List<App> apps) {
            List<String> userPackages = getUserPackageNames();
            List<App> userApps = new ArrayList<>();
            // Walking from the end lets remove() run without skipping entries, and add(0) keeps
            // installed apps in their original order. For example, [A, B, C] with B and C
            // installed becomes [B, C, A].
            for (int i = apps.size() - 1; i >= 0; i--) {
                App app = apps.get(i);
                if (userPackages.contains(app.package_name)) {
                    userApps.add(0, app);
                    apps.remove(app);
                }
            }

            apps.addAll(0, userApps);
            // The caller's list itself is kept, not a copy.
            this.apps = apps;

            // update the grid for the new list of apps
            notifyDataSetChanged();
        }

        @TargetApi(Build.VERSION_CODES.N)
        // itemSize in multi-window mode, otherwise 1 on large layouts and 0 elsewhere
        @Override
        public int getItemViewType(int position) {
            if (SystemUtils.isAtLeastNougat() && getActivity().isInMultiWindowMode()) {
                return itemSize;
            } else {
                return SystemUtils.isLargeLayout(getActivity()) ? 1 : 0;
            }
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder is sized from itemSize when it is created; holders created earlier keep
            // their old size.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_app_grid_item_app, parent, false);

            // the height is fixed for app icon, app name, padding and margin
            view.setLayoutParams(new ViewGroup.LayoutParams(itemSize,
                    itemSize + DisplayUtils.dpToPx(12) + DisplayUtils.dpToPx(2)));

            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // bind values to item views
            final int index = holder.getAdapterPosition();
            // index is captured at bind time and is used again by the click listener to open that
            // app's detail screen.
            holder.nameView.setText(apps.get(index).label);
            holder.iconView.setImageURI(apps.get(index).icon.medium_url);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = apps.get(index);
                    AppVideoDetailActivity.start(getActivity(), app);
                }
            });
        }

        @Override
        public int getItemCount() {
            // show at most two rows of apps
            int columns = SystemUtils.isLargeLayout(getActivity()) ? 8 : 5;
            // With 5 columns, 12 apps show 10, 7 apps show 5 (one full row) and 3 apps show 3.
            if (apps.size() >= 2 * columns) {
                columns = 2 * columns;
            } else if (apps.size() <= columns) {
                columns = apps.size();
            }

            return columns;
        }

        public class AppViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public SimpleDraweeView iconView;

            public AppViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.app_name);
                iconView = (SimpleDraweeView) itemView.findViewById(R.id.app_icon);
            }
        }
    }

    /**
     * return a list of user installed packages.
     */
    private List<String> getUserPackageNames() {
        List<String> userPackages = new ArrayList<>();
        // Returns an empty list when there is no context, in which case no app is moved to the
        // front.
        if (getContext() == null) {
            return userPackages;
        }

        PackageManager pm = getContext().getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);

        for (int i = 0, size = packageInfos.size(); i < size; i++) {
            PackageInfo packageInfo = packageInfos.get(i);

            // only add user installed packages
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                userPackages.add(packageInfo.packageName);
            }
        }

        return userPackages;
    }

    /**
     * Divide the app icon grid by given column count
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Gap in pixels between neighbouring cells.
         */
        private int spacing;
        /**
         * Must be set to a nonzero value before any item is laid out, because getItemOffsets takes
         * the position modulo it.
         */
        private int columnCount;
        private boolean inverted; // also adds spacing at the outer edges
        /**
         * Read once, when the decoration is created.
         */
        private boolean rtl = SystemUtils.isRtl();
        /**
         * Adapter positions below this count get zero offsets; this fragment passes 0.
         */
        private int headerCount;

        public GridSpacingDecoration(int spacing, int headerCount) {
            this.spacing = spacing;
            this.headerCount = headerCount;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        public void setInverted(boolean inverted) {
            this.inverted = inverted;
        }

        // each view (except those in the header part) gets left and right offsets
        // so that the app icons are evenly spaced across columnCount columns
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            int position = recyclerView.getChildAdapterPosition(view) - headerCount; // item position

            // start to adjust the field only when the view is in the grid
            if (position >= 0) {
                int column = position % columnCount; // item column
                if (rtl) {
                    // In right-to-left layouts the column index is mirrored, so the edge offsets
                    // land on the correct side.
                    column = columnCount - 1 - column;
                }

                if (inverted) {
                    // Inverted mode, with spacing 24 and 3 columns, gives left/right offsets of
                    // 24/8, 16/16 and 8/24. That makes 24 px at both outer edges and between
                    // cells. Every row gets bottom spacing, and the first row also gets top
                    // spacing.
                    outRect.left = spacing - spacing * column / columnCount;
                    outRect.right = spacing * (column + 1) / columnCount;

                    if (position < columnCount) {
                        outRect.top = spacing;
                    }

                    outRect.bottom = spacing;
                } else {
                    // Default mode, with spacing 24 and 3 columns, gives left/right offsets of
                    // 0/16, 8/8 and 16/0. Adjacent cells end up 24 px apart and the outer edges
                    // get none. Every row after the first gets top spacing.
                    outRect.left = spacing * column / columnCount;
                    outRect.right = spacing - spacing * (column + 1) / columnCount;

                    if (position >= columnCount) {
                        outRect.top = spacing;
                    }
                }
            } else {
                // leave the area for header intact
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    }
}
