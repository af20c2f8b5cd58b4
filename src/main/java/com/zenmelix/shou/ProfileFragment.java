/*
 * Shows a user's profile: statistics rows, biography, follower and following counts and the join
 * date, with taps leading to detail screens. newInstance stores the User in the arguments;
 * onCreate reads it back and asks UserAPI.isMe whether it is the current account, and onCreateView
 * then binds the views, sets up the rows for that case and fills them from the User. Whether the
 * profile is the user's own decides which rows are visible, whether the coin amount is shown and
 * whether the cash row opens anything.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.AccountEditActivity;
import com.zenmelix.shou.route.user.FollowersActivity;
import com.zenmelix.shou.route.user.FollowingActivity;
import com.zenmelix.shou.route.user.MyGameActivity;
import com.zenmelix.shou.route.user.StatisticActivity;
import com.zenmelix.shou.route.user.StatisticDetailActivity;
import com.zenmelix.shou.route.user.VideosActivity;

import io.vec.util.DimenUtils;
import io.vec.util.StringUtil;
import io.vec.util.TimeUtils;
import io.vec.util.widget.ProfileItem;

import tv.shou.android.R;

public class ProfileFragment extends BaseFragment {
    @Bind(R.id.time)
    ProfileItem mTime;
    @Bind(R.id.views)
    ProfileItem mViews;
    @Bind(R.id.likes)
    ProfileItem mLikes;
    @Bind(R.id.shoucash)
    ProfileItem mShouCash;
    @Bind(R.id.broadcast)
    ProfileItem mBroadcast;
    @Bind(R.id.game)
    ProfileItem mGame;
    @Bind(R.id.profile)
    ProfileItem mProfile;
    @Bind(R.id.moderators)
    ProfileItem mModerators;
    @Bind(R.id.mutedusers)
    ProfileItem mMutedusers;
    @Bind(R.id.logout)
    ProfileItem mLogout;
    @Bind(R.id.biography)
    TextView mBiography;
    @Bind(R.id.followers)
    TextView mFollowers;
    @Bind(R.id.following)
    TextView mFollowing;
    @Bind(R.id.broth_day)
    TextView mBroth;
    @Bind(R.id.profile_layout)
    View layout;
    @Bind(R.id.profile_manage_layout)
    View manageLayout;
    private User user;
    /**
     * Set in onCreate, before onCreateView reads it in setUpItems and bindUser, so the view setup
     * depends on that order.
     */
    private boolean isOwnProfile;

    public static ProfileFragment newInstance(User user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads back.
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");
        // The result is computed once and fixes which rows are shown for the fragment's life.
        isOwnProfile = new UserAPI(getContext()).isMe(user.id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ButterKnife.bind(this, view);
        setUpItems();
        bindUser(user);
        return view;
    }

    private void setUpItems() {
        mTime.setIcon(R.drawable.ic_profile_time);
        mTime.setTitle(R.string.profile_title_time);
        mViews.setIcon(R.drawable.ic_profile_views);
        mViews.setTitle(R.string.profile_title_view);
        mLikes.setIcon(R.drawable.ic_profile_likes);
        mLikes.setTitle(R.string.profile_title_like);
        mShouCash.setIcon(R.drawable.ic_profile_money);
        mShouCash.setTitle(R.string.profile_title_money);
        mShouCash.hideDivider();
        mBroadcast.setIcon(R.drawable.ic_profile_broadcast);
        mBroadcast.setTitle(R.string.profile_title_broadcast);
        mGame.setIcon(R.drawable.ic_profile_game);
        mGame.setTitle(R.string.profile_title_game);
        mGame.hideDivider();
        mModerators.setIcon(R.drawable.ic_profile_moderator);
        mModerators.setTitle(R.string.profile_title_moderators);
        mMutedusers.setIcon(R.drawable.ic_profile_muted);
        mMutedusers.setTitle(R.string.profile_title_muted_users);
        mMutedusers.hideDivider();
        mProfile.setIcon(R.drawable.ic_profile_perm);
        mLogout.setIcon(R.drawable.ic_profile_logout);
        if (isOwnProfile) {
            mProfile.setVisibility(View.GONE);
            mLogout.setTitle(R.string.profile_title_logout);
            mLogout.hideDivider();
        } else {
            mShouCash.setVisibility(View.GONE);
            // On another user's profile mShouCash is hidden, so mLikes takes over its hidden
            // divider.
            mLikes.hideDivider();
            layout.setVisibility(View.GONE);
            manageLayout.setVisibility(View.GONE);
        }
    }

    private void bindUser(User user) {
        mTime.setContent(TimeUtils.formatDuration(user.stream_milliseconds));
        mViews.setContent(StringUtil.formatCount(user.views_count));
        mLikes.setContent(StringUtil.formatCount(user.likes_count));
        // The coin amount is shown only on the user's own profile, and only while cast is absent
        // or its stage is not 1; otherwise a single asterisk is shown.
        if (isOwnProfile && (user.cast == null || user.cast.stage != 1)) {
            mShouCash.setContent(String.valueOf(user.coins_amount));
        } else {
            mShouCash.setContent("*");
        }
        mBroadcast.setContent(String.valueOf(user.casts_count));
        // When apps is null the game row's content is never set.
        if (user.apps != null) {
            mGame.setContent(String.valueOf(user.apps.size()));
        }
        if (!TextUtils.isEmpty(user.biography)) {
            mBiography.setText(user.biography);
            mBiography.setVisibility(View.VISIBLE);
        }
        // Following and followers both go through setCountText, so the number is enlarged and the
        // label is grayed.
        setCountText(StringUtil.formatCount(user.following_count), getString(R.string.activity_following_title), mFollowing);
        setCountText(StringUtil.formatCount(user.followers_count), getString(R.string.activity_followers_title), mFollowers);
        if (!TextUtils.isEmpty(user.created_at)) {
            mBroth.setText(TimeUtils.formatDate(user.created_at));
        }
    }

    private void setCountText(String count, String title, TextView view) {
        // Example: a count of "12" and a title of "Following" give "12 Following"; characters 0 to
        // 2 get a 16dp size converted to pixels, and characters 2 to 12, the space and the title,
        // get the gray color.
        String text = String.format("%s %s", count, title);
        Spannable span = new SpannableString(text);
        span.setSpan(new AbsoluteSizeSpan(DimenUtils.toPx(getContext(), 16.0F)), 0, count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), count.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
    }

    @OnClick(R.id.time)
    void onTime() {
        // The statistic type is passed as an enum ordinal, so reordering
        // StatisticActivity.StatisticType changes which statistic this row and the other statistic
        // rows open.
        StatisticDetailActivity.start(getActivity(),
                user.id,
                StatisticActivity.StatisticType.DURATION.ordinal(),
                R.string.profile_title_time);
    }

    @OnClick(R.id.views)
    void onView() {
        StatisticDetailActivity.start(getActivity(),
                user.id,
                StatisticActivity.StatisticType.VIEWS.ordinal(),
                R.string.profile_title_view);
    }

    @OnClick(R.id.likes)
    void onLike() {
        StatisticDetailActivity.start(getActivity(),
                user.id,
                StatisticActivity.StatisticType.LIKES.ordinal(),
                R.string.profile_title_like);
    }

    @OnClick(R.id.shoucash)
    void onCash() {
        // Only the owner's cash statistics open, with the coin amount passed along; for another
        // user the row is hidden by setUpItems and a tap does nothing.
        if (isOwnProfile) {
            StatisticDetailActivity.start(getActivity(),
                    user.id,
                    StatisticActivity.StatisticType.CASHES.ordinal(),
                    R.string.profile_title_money,
                    user.coins_amount);
        }
    }

    @OnClick(R.id.broadcast)
    void onBroadcast() {
        VideosActivity.start(getActivity(), user, R.string.profile_title_broadcast);
    }

    @OnClick(R.id.game)
    void onGame() {
        MyGameActivity.start(getActivity(), user.id);
    }

    @OnClick(R.id.profile)
    void onProfile() {
        AccountEditActivity.start(getActivity());
    }

    @OnClick(R.id.logout)
    void onLogout() {
        // Logout runs first, then the hosting activity is finished, closing this screen with it.
        AccountActivity.logout(getActivity());
        getActivity().finish();
    }

    @OnClick(R.id.moderators)
    void onModerators() {
        // ModeratorListActivity and BanListActivity are not imported, so they belong to this
        // package.
        ModeratorListActivity.start(getActivity(), user.id);
    }

    @OnClick(R.id.mutedusers)
    void onMuted() {
        BanListActivity.start(getActivity(), user.id);
    }

    @OnClick(R.id.following)
    void following() {
        // Both follow lists open for the shown user's id, whether or not the profile is the user's
        // own.
        FollowingActivity.start(getActivity(), user.id);
    }

    @OnClick(R.id.followers)
    void followers() {
        FollowersActivity.start(getActivity(), user.id);
    }
}
