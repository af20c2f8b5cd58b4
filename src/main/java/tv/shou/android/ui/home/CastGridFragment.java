/*
 * Shows a grid of casts loaded from CastAPI, sizes its columns to the available width, and opens a
 * profile when a tile or an avatar is tapped. onViewCreated lays out the grid, wires the click and
 * retry handlers and starts the first load. Refresh and retry repeat the same casts() request
 * through the base class's loadData. layoutGrid computes the column count and tileWidth from the
 * display width, and again from the view's own width when that width changes in multi-window mode.
 * getView then sizes each thumbnail from the shared tileWidth.
 */
package tv.shou.android.ui.home;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.base.ScrollListFragment;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TextBadges;

public class CastGridFragment extends ScrollListFragment<Cast> implements AdapterView.OnItemClickListener {

    //region Member variables
    private GridView gridView;

    private CastAPI castApi;

    /**
     * Thumbnail width in pixels for every grid cell. layoutGrid writes it and getView reads it,
     * deriving the height at a 16:10 ratio.
     */
    private int tileWidth;
    //endregion

    public static CastGridFragment newInstance(String userId) {
        CastGridFragment f = new CastGridFragment();

        Bundle args = new Bundle();
        // The user id travels in the fragment arguments under the key UserId, so it is still there
        // when the fragment is re-created.
        args.putString("UserId", userId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that it exists before onViewCreated, retry and onRefresh send requests
        // through it.
        castApi = new CastAPI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed_grid, container, false);
        ButterKnife.bind(this, v);

        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reacts only on Nougat and later, only in multi-window mode, and only when the
                // width has really changed, so ordinary relayouts leave the columns alone. It uses
                // the view's own width instead of the full display width.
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
        
        // gridView must be assigned before setupListeners, because layoutGrid sets padding and the
        // column count only when gridView is non-null.
        gridView = (GridView) mListView;

        setupListeners();

        mListView.setOnItemClickListener(this);

        setEmptyText(R.string.activity_no_videos);

        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error state is hidden before the same casts request is sent again.
                hideError();
                loadData(castApi.casts());
            }
        });

        loadData(castApi.casts());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change recomputes the columns from the display width as it reads at that
        // moment.
        setupListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cast cast = getItem(position);
        ProfileActivity.startWithVideo(getActivity(), cast.user, cast.token, cast.snapshot != null ? cast.snapshot.medium_url : null, view.findViewById(R.id.video_thumbnail), cast.video_width, cast.video_height, position);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        loadData(castApi.casts());
    }

    //region Cast grid adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_feed_grid_item, parent, false);
        }

        SimpleDraweeView thumbnail = findView(convertView, R.id.video_thumbnail);

        // Resize card to match number of columns
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
        // The params change only when the width differs from tileWidth, so recycled cells are
        // resized after the column count changes. For example, a width of 1080 px gives a height
        // of 1080 * 10 / 16 = 675 px.
        if (layoutParams != null && layoutParams.width != tileWidth) {
            layoutParams.width = tileWidth;
            layoutParams.height = tileWidth * 10 / 16;
        }

        TextView title = findView(convertView, R.id.title);
        TextView likes = findView(convertView, R.id.likes);
        TextView displayName = findView(convertView, R.id.display_name);
        TextView live = findView(convertView, R.id.live);
        TextView viewers = findView(convertView, R.id.viewers);
        SimpleDraweeView avatar = findView(convertView, R.id.avatar);

        final Cast cast = getItem(position);
        if (cast.snapshot != null) {
            thumbnail.setImageURI(cast.snapshot.medium_url);
        } else {
            thumbnail.setImageURI((String) null);
        }
        title.setText(cast.title);
        // Falls back to the username when the display name is null or empty.
        displayName.setText(TextUtils.isEmpty(cast.user.display_name) ? cast.user.username : cast.user.display_name);
        TextBadges.setBadgeByFlag(getActivity(), displayName, cast.user.is_verified);
        // The live label shows only for stage 1; every other stage hides it.
        if (cast.stage == 1) {
            live.setVisibility(View.VISIBLE);
        } else {
            live.setVisibility(View.GONE);
        }
        // A zero count hides the label instead of showing 0, and the likes label below follows the
        // same rule.
        if (cast.views_count == 0) {
            viewers.setVisibility(View.GONE);
        } else {
            viewers.setVisibility(View.VISIBLE);
            viewers.setText(StringUtils.formatCount(cast.views_count));
        }

        if (cast.likes_count == 0) {
            likes.setVisibility(View.GONE);
        } else {
            likes.setVisibility(View.VISIBLE);
            likes.setText(StringUtils.formatCount(cast.likes_count));
        }

        avatar.setImageURI(cast.user.avatar != null ? cast.user.avatar.small_url : null);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cast owner's profile by user id, with no token.
                ProfileActivity.startWithToken(getActivity(), cast.user.id, null, "com.ox7.shou.action.video.profile");
            }
        });

        return convertView;
    }
    //endregion

    //region Grid layout and update
    private void setupListeners() {
        // Starts from the full display width, not the fragment's width.
        int containerWidth = DisplayUtils.displayMetrics.widthPixels;
        layoutGrid(containerWidth);
    }

    private void layoutGrid(int containerWidth) {
        // Allows one column per 280 dp of width, with at least one. At 3 px per dp, 1080 px gives
        // 1080 / 840 = 1 column and 1920 px gives 2.
        int columns = containerWidth / DisplayUtils.dpToPx(280);
        if (columns == 0) {
            columns = 1;
        }

        // A single column spans the full width with vertical padding only. Several columns get 8
        // dp of padding on every side and lose (columns + 1) * 8 dp of width to gutters.
        if (columns == 1 && gridView != null) {
            tileWidth = containerWidth / columns;
            gridView.setPadding(0, DisplayUtils.dpToPx(8), 0, DisplayUtils.dpToPx(8));
        } else {
            if (gridView != null) {
                containerWidth -= DisplayUtils.dpToPx((columns + 1) * 8);
                gridView.setPadding(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8));
            }
        }

        // Recomputed for both branches. In the 1920 px example, 1920 - 72 = 1848 leaves 924 px per
        // tile. When gridView is null, the width is split with no gutter subtracted.
        tileWidth = containerWidth / columns;

        if (gridView != null) {
            gridView.setNumColumns(columns);

            // restore the first visible position after changing the column count
            gridView.setSelection(firstVisiblePosition);
        }
    }
    //endregion
}
