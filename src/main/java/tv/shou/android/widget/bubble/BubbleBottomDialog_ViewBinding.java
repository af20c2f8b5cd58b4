/*
 * Connects BubbleBottomDialog's view fields to the inflated layout by id and routes avatar clicks
 * to clickAvatar through a debounced listener. unbind nulls those fields and removes the listener,
 * and may run only once.
 */
package tv.shou.android.widget.bubble;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.ExpandTextView;
import tv.shou.android.widget.FollowButton;

public class BubbleBottomDialog_ViewBinding implements Unbinder {

    /**
     * Target of the bindings; nulled by unbind, which marks the bindings as cleared.
     */
    private BubbleBottomDialog dialog;
    /**
     * Kept only so that unbind can remove the click listener it installed.
     */
    private View avatarView;

    public BubbleBottomDialog_ViewBinding(final BubbleBottomDialog fragment, View source) {
        this.dialog = fragment;

        // findRequiredView throws if the id is missing from the layout, and the message names the
        // field that needed it.
        fragment.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
        fragment.mUserNameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'mUserNameView'",
                TextView.class);
        fragment.mDisplayNameView = Utils.findRequiredViewAsType(source, R.id.display_name,
                "field 'mDisplayNameView'", TextView.class);
        fragment.mBiographyView = Utils.findRequiredViewAsType(source, R.id.biography, "field 'mBiographyView'",
                ExpandTextView.class);
        fragment.mFollowButton = Utils.findRequiredViewAsType(source, R.id.profile_follow_btn, "field 'mFollowButton'",
                FollowButton.class);
        fragment.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'",
                ListView.class);
        // One lookup serves both the field and the click method, and the description names both
        // uses.
        View view = Utils.findRequiredView(source, R.id.avatar, "field 'mAvatarView' and method 'clickAvatar'");
        fragment.mAvatarView = Utils.castView(view, R.id.avatar, "field 'mAvatarView'", SimpleDraweeView.class);
        avatarView = view;
        // Drops a click that arrives before the previous one has been handled, so rapid taps do
        // not open the profile twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.clickAvatar();
            }
        });
        fragment.mBlurView = Utils.findRequiredView(source, R.id.blur, "field 'mBlurView'");
    }

    @Override
    public void unbind() {
        BubbleBottomDialog fragment = this.dialog;
        // A second unbind throws rather than clearing the fields again.
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.dialog = null;

            fragment.mLoading = null;
            fragment.mUserNameView = null;
            fragment.mDisplayNameView = null;
            fragment.mBiographyView = null;
            fragment.mFollowButton = null;
            fragment.mListView = null;
            fragment.mAvatarView = null;
            fragment.mBlurView = null;

            // Removes the listener so the view no longer calls into the dialog.
            avatarView.setOnClickListener(null);
            avatarView = null;
        }
    }
}
