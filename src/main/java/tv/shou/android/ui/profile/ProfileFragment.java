/*
 * Shows a user's profile stats, biography, moment thumbnails, top gem contributors and app icons,
 * built from the User and lists passed in through newInstance's arguments. onCreate reads those
 * arguments and dimension sizes and registers on the event bus. onCreateView binds the views and
 * fills the user fields. onActivityCreated and onConfigurationChanged rebuild the width-dependent
 * contributor and app rows. Bus moment events either remove a moment and redraw the thumbnails, or
 * copy its like state onto the stored copy. Taps on contributor avatars and app icons share one
 * onClick, which picks its action from the tag's type.
 */
package tv.shou.android.ui.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import io.vec.util.DeviceInfo;
import tv.shou.android.R;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.MomentEvent;
import tv.shou.android.ui.app.AppVideoDetailActivity;
import tv.shou.android.ui.follow.FollowersActivity;
import tv.shou.android.ui.follow.FollowingActivity;
import tv.shou.android.ui.follow.TopFollowersActivity;
import tv.shou.android.ui.menu.BottomFragment;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.TimeUtils;
import tv.shou.android.widget.CourseLayout;
import tv.shou.android.widget.ExpandLayout;

public class ProfileFragment extends BackHandlingFragment implements View.OnClickListener {

    @BindView(R.id.gemstone)
    TextView mGemstone;
    @BindView(R.id.time)
    TextView mTime;
    @BindView(R.id.views)
    TextView mViews;
    @BindView(R.id.likes)
    TextView mLikes;
    @BindView(R.id.followers)
    TextView mFollowers;
    @BindView(R.id.following)
    TextView mFollowing;
    @BindView(R.id.biography)
    ExpandLayout mBiography;
    @BindView(R.id.broth_day)
    TextView mBroth;
    @BindView(R.id.top_layout)
    FlexboxLayout mTopLayout;
    @BindView(R.id.game_layout)
    FlexboxLayout mGameLayout;
    @BindView(R.id.like_layout)
    View mLikeLayout;
    @BindView(R.id.cardView0)
    View mVideoLayout;
    @BindView(R.id.views_layout)
    View mViewsLayout;
    @BindView(R.id.time_layout)
    View mTimeLayout;
    @BindView(R.id.gemstoneLayout)
    View mGemstoneLayout;
    @BindView(R.id.followers_top)
    View mTopFollowersLayout;
    @BindView(R.id.followers_arrow)
    View mTopFollowersArrow;
    @BindView(R.id.achievements_layout)
    FlexboxLayout mAchievementsLayout;
    @BindView(R.id.courseLayout)
    CourseLayout mCourseLayout;
    /**
     * Pixel sizes read once in onCreate. itemSize and itemMargin decide how many contributor slots
     * fit across the screen, and gameSize sizes the app icons.
     */
    private int itemSize, itemMargin, gameSize;
    /**
     * topUsers and apps may be null if the arguments hold no list, and populateProfileLists checks
     * both before use.
     */
    private List<User> topUsers;
    private List<App> apps;
    private User user;

    /**
     * The keys here must match the ones onCreate reads back, and Bundle stores parcelable lists
     * only as ArrayList.
     */
    public static ProfileFragment newInstance(User user, ArrayList<User> topUsers, ArrayList<App> apps) {
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelableArrayList("top_users", topUsers);
        args.putParcelableArrayList("apps", apps);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so it follows the fragment's lifetime rather than
        // its view's.
        BusHolder.getBus().register(this);
        user = getArguments().getParcelable("user");
        apps = getArguments().getParcelableArrayList("apps");
        topUsers = getArguments().getParcelableArrayList("top_users");
        itemSize = getResources().getDimensionPixelSize(R.dimen.profile_item_size);
        gameSize = getResources().getDimensionPixelSize(R.dimen.profile_item_game_size);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.profile_item_margin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Views must be bound before bindUser, which writes into them.
        ButterKnife.bind(this, view);
        bindUser(user);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The rows depend on screen width, so they are built here and rebuilt on each
        // configuration change.
        populateProfileLists();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        populateProfileLists();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(this);
    }

    /**
     * Fills the text fields from the user. An empty biography leaves that view at its layout
     * visibility, and the joined date is set only when created_at is non-empty.
     */
    private void bindUser(User user) {
        mTime.setText(TimeUtils.formatHours(user.stream_milliseconds));
        mViews.setText(StringUtils.formatCount(user.views_count));
        mLikes.setText(StringUtils.formatCount(user.likes_count));
        mGemstone.setText(String.valueOf(user.gems_amount));
        if (!TextUtils.isEmpty(user.biography)) {
            mBiography.setText(user.biography);
            mBiography.setVisibility(View.VISIBLE);
            mBiography.setLinkHandler(getActivity(), null, 5, null, null);
        }
        showMoments(user.moments);
        setCountText(StringUtils.formatCount(user.following_count), getString(R.string.activity_following_title), mFollowing);
        setCountText(StringUtils.formatCount(user.followers_count), getString(R.string.activity_followers_title), mFollowers);
        if (!TextUtils.isEmpty(user.created_at)) mBroth.setText(TimeUtils.formatJoinedDate(user.created_at));
    }

    private void showMoments(final ArrayList<Moment> moments) {
        if (moments != null && moments.size() != 0) {
            // Cleared first because onMomentEvent calls this again after a removal, and old
            // thumbnails would otherwise stay.
            mCourseLayout.removeAllViews();
            // Shows at most six thumbnails on tablets and four elsewhere; a phone with 10 moments
            // shows 4, and one with 3 shows 3.
            int sum = DeviceInfo.isTablet(getContext()) ? 6 : 4;
            sum = moments.size() > sum ? sum : moments.size();
            for (int i = 0; i < sum; i++) {
                SimpleDraweeView sdv = new SimpleDraweeView(getContext());
                sdv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                sdv.getHierarchy().setPlaceholderImage(R.drawable.cast_placeholder_black);
                sdv.setImageURI(moments.get(i).snapshot.medium_url);
                mCourseLayout.addView(sdv);
                // Copied into a final local so each listener opens its own thumbnail's moment.
                final int position = i;
                sdv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pass at most the first 20 moments on
                        if (moments.size() > 20) {
                            // position is at most 5, so it still points inside the first 20 after
                            // trimming.
                            ArrayList<Moment> mlist = new ArrayList<>();
                            for (int i = 0; i < 20; i++) mlist.add(moments.get(i));
                            MomentActivity.startFromProfile(getContext(), user, moments.get(position).id, mlist, position);
                        } else {
                            MomentActivity.startFromProfile(getContext(), user, moments.get(position).id, moments, position);
                        }
                    }
                });
            }
        } else mVideoLayout.setVisibility(View.GONE);
    }

    private void populateProfileLists() {
        mTopLayout.removeAllViews();
        // Removes children from the end down to index 4, keeping the first four. The extra
        // children are the spacers a previous pass added.
        for (int i = mAchievementsLayout.getChildCount() - 1; i > 3; i--)
            mAchievementsLayout.removeViewAt(i);
        // Width left for contributor slots: screen width minus twice the profile margin, minus
        // 16dp on each side, minus one item. For example, 1080 - 2*32 - 2*48 - 120 = 800.
        int width = DeviceInfo.getScreenSize(getActivity()).x -
                getResources().getDimensionPixelSize(R.dimen.profile_margin) * 2 -
                DisplayUtils.dpToPx(16.0F) * 2 -
                itemSize;
        // One item was taken off above and is added back here, so count is the number of items
        // that fit with a margin after each; with 800 and 120+20, 800/140 = 5, plus 1 gives 6.
        int count = width / (itemSize + itemMargin) + 1;
        // The course layout's height is 10/16 of this width; 800 gives 500.
        mCourseLayout.getLayoutParams().height = (width * 10 / 16);
        // Clamped to 4..8 slots; 6 stays 6, 2 becomes 4 and 10 becomes 8.
        count = count < 4 ? 4 : count;
        count = count > 8 ? 8 : count;
        for (int i = 0; i < count; i++) {
            View view = LinearLayout.inflate(getContext(), R.layout.view_follower_top, null);
            TextView topName = view.findViewById(R.id.top_name);
            // Slots past the end of the contributor list show 0 and get no avatar, tag or click
            // listener.
            if (topUsers != null && i < topUsers.size()) {
                SimpleDraweeView topAvatar = view.findViewById(R.id.top_avtar);
                topAvatar.setImageURI(topUsers.get(i).avatar.small_url);
                topAvatar.setTag(topUsers.get(i));
                topAvatar.setOnClickListener(this);
                topName.setText(String.valueOf(topUsers.get(i).contributed_gems_amount));
            } else topName.setText("0");
            // Each slot past the fourth adds one transparent itemSize square to the achievements
            // row, and the reverse loop at the top removes these on the next pass.
            if (i > 3) {
                View transparentView = new View(getContext());
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(itemSize, itemSize);
                mAchievementsLayout.addView(transparentView, params);
            }
            mTopLayout.addView(view);
        }
        // The arrow and the link to the full list appear only when there are more contributors
        // than slots shown.
        if (topUsers != null && topUsers.size() > count) {
            mTopFollowersArrow.setVisibility(View.VISIBLE);
            mTopFollowersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopFollowersActivity.start(getActivity(), user.id);
                }
            });
        } else {
            mTopFollowersArrow.setVisibility(View.GONE);
            mTopFollowersLayout.setOnClickListener(null);
            // A listener set on an earlier pass made the view clickable, and passing null does not
            // undo that, so clickable is cleared explicitly.
            mTopFollowersLayout.setClickable(false);
        }
        // App icons are rebuilt only when a list was given. Each icon sits in a LinearLayout whose
        // 8dp left and top padding spaces the icons apart.
        if (apps != null) {
            mGameLayout.removeAllViews();
            int space = DisplayUtils.dpToPx(8.0F);
            for (int i = 0, len = apps.size(); i < len; i++) {
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setPadding(space, space, 0, 0);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(getContext());
                simpleDraweeView.setLayoutParams(new LinearLayout.LayoutParams(gameSize, gameSize));
                simpleDraweeView.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(5f));
                simpleDraweeView.setImageURI(apps.get(i).icon.medium_url);
                // The tag carries the App through to the shared onClick.
                simpleDraweeView.setTag(apps.get(i));
                simpleDraweeView.setOnClickListener(this);
                linearLayout.addView(simpleDraweeView);
                mGameLayout.addView(linearLayout);
            }
        }
    }

    /**
     * Builds "number title" with the number at 16sp and the rest in gray. For "12 Following", size
     * covers [0,2) and color covers [2,12), so the separating space is gray.
     */
    private void setCountText(String number, String title, TextView view) {
        String res = String.format("%s %s", number, title);
        Spannable text = new SpannableString(res);
        text.setSpan(new AbsoluteSizeSpan(DisplayUtils.spToPx(getContext(), 16.0F)), 0, (number.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.gray_text, null)), (number.length()), res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    @OnClick(R.id.following)
    void following() {
        FollowingActivity.start(getActivity(), user.id);
    }

    @OnClick(R.id.followers)
    void followers() {
        FollowersActivity.start(getActivity(), user.id);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Contributor avatars carry a User tag and app icons an App tag; a view with any other tag
        // is ignored.
        if (tag instanceof User) {
            // This local shadows the profile's user field, so the bottom sheet is for the tapped
            // contributor.
            User user = (User) tag;
            BottomFragment.newInstanceForUser(user).show(getFragmentManager(), "BottomFragment");
        } else if (tag instanceof App) {
            App app = (App) tag;
            AppVideoDetailActivity.start(getActivity(), app);
        }
    }

    @Subscribe
    public void onMomentEvent(MomentEvent event) {
        // With no moments list there is nothing to update.
        if (user.moments == null) return;
        if (TextUtils.equals(event.key, "remove")) {
            // List.remove and indexOf match by equals, so the event's moment must equal the stored
            // one.
            user.moments.remove(event.moment);
            showMoments(user.moments);
        } else {
            int pos = user.moments.indexOf(event.moment);
            // Any key other than remove only copies the like state onto the matching stored
            // moment; the thumbnails are not redrawn.
            if (pos != -1) user.moments.get(pos).is_liked_by = event.moment.is_liked_by;
        }
    }
}
