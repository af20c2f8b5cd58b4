/*
 * Binds ProfileFragment's view fields to views in its layout, and routes taps on the followers and
 * following counts to the fragment's followers and following methods. The constructor looks up
 * each id and fails if a view is missing or has another type, so the layout must contain all of
 * them. unbind nulls every field, then detaches the two listeners through followersView and
 * followingView, since those references are still set after the target's fields are cleared.
 */
package tv.shou.android.ui.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.flexbox.FlexboxLayout;

import tv.shou.android.R;
import tv.shou.android.widget.CourseLayout;
import tv.shou.android.widget.ExpandLayout;

public class ProfileFragment_ViewBinding implements Unbinder {
    /**
     * Non-null only while bound; unbind nulls it first, so a second call throws.
     */
    private ProfileFragment target;

    /**
     * The listeners hold the fragment through the captured target, so these views are kept for
     * unbind to detach them.
     */
    private View followersView;
    private View followingView;

    public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
        this.target = target;
        // Assigned directly, so the fields in ProfileFragment must not be private.
        target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
        target.mViews = Utils.findRequiredViewAsType(source, R.id.views, "field 'mViews'", TextView.class);
        target.mLikes = Utils.findRequiredViewAsType(source, R.id.likes, "field 'mLikes'", TextView.class);
        target.mGemstone = Utils.findRequiredViewAsType(source, R.id.gemstone, "field 'mGemstone'", TextView.class);
        target.mBiography = Utils.findRequiredViewAsType(source, R.id.biography, "field 'mBiography'", ExpandLayout.class);
        View view;
        // One lookup serves both the mFollowers field and the followers click binding, and the
        // message names both if it fails.
        view = Utils.findRequiredView(source, R.id.followers, "field 'mFollowers' and method 'followers'");
        target.mFollowers = Utils.castView(view, R.id.followers, "field 'mFollowers'", TextView.class);
        followersView = view;
        // Debounced: a tap arriving before the main thread resets the listener is dropped, so a
        // double tap starts FollowersActivity once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.followers();
            }
        });
        view = Utils.findRequiredView(source, R.id.following, "field 'mFollowing' and method 'following'");
        target.mFollowing = Utils.castView(view, R.id.following, "field 'mFollowing'", TextView.class);
        followingView = view;
        // Same pattern for the following count, which calls following().
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.following();
            }
        });
        target.mBroth = Utils.findRequiredViewAsType(source, R.id.broth_day, "field 'mBroth'", TextView.class);
        target.mTopLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'mTopLayout'", FlexboxLayout.class);
        target.mGameLayout = Utils.findRequiredViewAsType(source, R.id.game_layout, "field 'mGameLayout'", FlexboxLayout.class);
        // Bound as a plain View because ProfileFragment only changes its visibility.
        target.mVideoLayout = Utils.findRequiredView(source, R.id.cardView0, "field 'mVideoLayout'");
        target.mTopFollowersLayout = Utils.findRequiredView(source, R.id.followers_top, "field 'mTopFollowersLayout'");
        target.mTopFollowersArrow = Utils.findRequiredView(source, R.id.followers_arrow, "field 'mTopFollowersArrow'");
        target.mAchievementsLayout = Utils.findRequiredViewAsType(source, R.id.achievements_layout, "field 'mAchievementsLayout'", FlexboxLayout.class);
        target.mTimeLayout = Utils.findRequiredView(source, R.id.time_layout, "field 'mTimeLayout'");
        target.mViewsLayout = Utils.findRequiredView(source, R.id.views_layout, "field 'mViewsLayout'");
        target.mLikeLayout = Utils.findRequiredView(source, R.id.like_layout, "field 'mLikeLayout'");
        target.mGemstoneLayout = Utils.findRequiredView(source, R.id.gemstoneLayout, "field 'mGemstoneLayout'");
        // Must be bound before ProfileFragment's onCreateView calls bindUser, which fills this
        // layout with moment thumbnails.
        target.mCourseLayout = Utils.findRequiredViewAsType(source, R.id.courseLayout, "field 'mCourseLayout'", CourseLayout.class);
    }

    @Override
    public void unbind() {
        ProfileFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTime = null;
        target.mViews = null;
        target.mLikes = null;
        target.mGemstone = null;
        target.mBiography = null;
        target.mFollowers = null;
        target.mFollowing = null;
        target.mBroth = null;
        target.mTopLayout = null;
        target.mGameLayout = null;
        target.mVideoLayout = null;
        target.mTopFollowersLayout = null;
        target.mTopFollowersArrow = null;
        target.mAchievementsLayout = null;
        target.mTimeLayout = null;
        target.mViewsLayout = null;
        target.mLikeLayout = null;
        target.mGemstoneLayout = null;
        target.mCourseLayout = null;

        // Detached through the stored views, because the fields that point to them were nulled
        // above.
        followersView.setOnClickListener(null);
        followersView = null;
        followingView.setOnClickListener(null);
        followingView = null;
    }
}
