/*
 * Wires ProfileActivity's view fields to views found in its layout, and makes the likes and
 * viewers counters call showMoreBottomFragment when tapped. The constructor looks up each view by
 * id and fails if one is missing or has another type. unbind reverses this by nulling every field
 * and detaching the two click listeners. The two clickable views are also kept in this class's own
 * fields, because unbind detaches their listeners after the target's fields are already nulled.
 */
package tv.shou.android.ui.profile;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.CustomViewPager;
import tv.shou.android.widget.FollowButton;

public class ProfileActivity_ViewBinding implements Unbinder {
    private ProfileActivity target;

    /**
     * Kept so unbind can remove the click listener, whose anonymous class captures the activity
     * through target.
     */
    private View likesView;
    private View viewersView;

    public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
        this.target = target;
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.container, "field 'mRoot'", RelativeLayout.class);
        target.mMsgContainer = Utils.findRequiredView(source, R.id.msg_container, "field 'mMsgContainer'");
        // Uses the framework ids android.R.id.icon and android.R.id.title rather than app ids, so
        // the layout must declare those exact ids.
        target.mIcon = Utils.findRequiredViewAsType(source, android.R.id.icon, "field 'mIcon'", SimpleDraweeView.class);
        target.mDisplayName = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mDisplayName'", TextView.class);
        target.mUserName = Utils.findRequiredViewAsType(source, R.id.display_name, "field 'mUserName'", TextView.class);
        target.mPlayerLayout = Utils.findRequiredViewAsType(source, R.id.player, "field 'mPlayerLayout'", FrameLayout.class);
        target.mFollowButton = Utils.findRequiredViewAsType(source, R.id.profile_follow_btn, "field 'mFollowButton'", FollowButton.class);
        target.mForum = Utils.findRequiredViewAsType(source, R.id.forum, "field 'mForum'", ImageButton.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", CustomViewPager.class);
        target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
        target.mRetry = Utils.findRequiredViewAsType(source, R.id.retry_btn, "field 'mRetry'", TextView.class);
        target.mVerifiedView = Utils.findRequiredView(source, R.id.verified, "field 'mVerifiedView'");
        target.mNotFoundVideoPanel = Utils.findRequiredView(source, R.id.not_found_video_panel, "field 'mNotFoundVideoPanel'");
        target.mProfileHeader = Utils.findRequiredView(source, R.id.profile_header, "field 'mProfileHeader'");
        target.mNotFoundVideoView = Utils.findRequiredView(source, R.id.not_found_video_view, "field 'mNotFoundVideoView'");
        View view;
        // The description names both the field and the click method, so a failed lookup reports
        // that the click binding depends on this view too.
        view = Utils.findRequiredView(source, R.id.likes, "field 'mLikes' and method 'showMoreBottomFragment'");
        target.mLikes = Utils.castView(view, R.id.likes, "field 'mLikes'", TextView.class);
        likesView = view;
        // DebouncingOnClickListener drops a click that arrives before its reset has been posted
        // back to the main thread, so a quick double tap calls showMoreBottomFragment once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showMoreBottomFragment();
            }
        });
        // Same handler as the likes counter: tapping either count ends in showMoreBottomFragment.
        view = Utils.findRequiredView(source, R.id.viewers, "field 'mViewers' and method 'showMoreBottomFragment'");
        target.mViewers = Utils.castView(view, R.id.viewers, "field 'mViewers'", TextView.class);
        viewersView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showMoreBottomFragment();
            }
        });
        target.mSettings = Utils.findRequiredView(source, R.id.iv_setting, "field 'mSettings'");
    }

    @Override
    public void unbind() {
        ProfileActivity target = this.target;
        // target also serves as the bound flag; a repeated unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRoot = null;
        target.mMsgContainer = null;
        target.mIcon = null;
        target.mDisplayName = null;
        target.mUserName = null;
        target.mPlayerLayout = null;
        target.mFollowButton = null;
        target.mForum = null;
        target.mViewPager = null;
        target.mLoading = null;
        target.mRetry = null;
        target.mVerifiedView = null;
        target.mNotFoundVideoPanel = null;
        target.mProfileHeader = null;
        target.mNotFoundVideoView = null;
        target.mLikes = null;
        target.mViewers = null;
        target.mSettings = null;

        // Listeners are detached through the stored view references, because the matching target
        // fields were nulled just above.
        likesView.setOnClickListener(null);
        likesView = null;
        viewersView.setOnClickListener(null);
        viewersView = null;
    }
}
