/*
 * Shows and toggles whether the signed-in account follows one user. A bind method stores the user,
 * API and context, then draws either a text-or-icon follow button or an icon-only avatar style,
 * and hides the view when the API reports that user as the account itself. A click disables the
 * view, shows progress and calls follow or unfollow. Success updates the user's flag and counts,
 * saves the account's following count and posts a CountChangedEvent for each count; both success
 * and failure rebind through refresh. The attached flag, kept by the window attach callbacks,
 * gates clicks and rebinding.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.CountChangedEvent;
import tv.shou.android.ui.error.ErrorHandler;

public class FollowButton extends FrameLayout implements View.OnClickListener {

    private TextView followText;
    private ImageView followIcon;
    /**
     * The bound user; the request callbacks change its is_following and followers_count in place,
     * and refresh rebinds from it.
     */
    private User user;
    private UserAPI api;
    private View progressView;
    private Context context;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; while false, clicks are ignored
     * and refresh skips the rebind.
     */
    private boolean attached;

    public FollowButton(Context context) {
        super(context);
        initView(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Inflates the layout into this view and caches the children that the bind methods show, hide
     * and restyle, including the android.R.id.progress view.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_follow_button, this, true);
        followText = (TextView) findViewById(R.id.text_follow_btn);
        followIcon = (ImageView) findViewById(R.id.image_follow_btn);
        progressView = findViewById(android.R.id.progress);
    }

    /**
     * A null user or API returns early and keeps the previous binding. Each bind hides the
     * progress view and re-enables the view, which is how refresh clears a finished request's
     * state.
     */
    public void bindFollowing(User user, UserAPI api, Context context) {
        if (api == null || user == null) return;
        this.user = user;
        this.api = api;
        this.context = context;
        progressView.setVisibility(GONE);
        setEnabled(true);
        if (api.isMe(user.id)) {
            this.setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // The view tag records which child to hide during a request, and the image_follow_btn
            // tag is true only in this icon state; onClick reads both, and refresh uses them to
            // pick the bind method again.
            if (user.is_following) {
                followIcon.setImageResource(R.drawable.following_avatar);
                followIcon.setVisibility(VISIBLE);
                followText.setVisibility(GONE);
                setBackgroundResource(R.drawable.btn_following);
                setTag(followIcon);
                setTag(R.id.image_follow_btn, true);
            } else {
                followIcon.setVisibility(GONE);
                followText.setVisibility(VISIBLE);
                followText.setText(R.string.activity_account_btn_follow);
                followText.setTextColor(ContextCompat.getColor(getContext(), R.color.shou_button_color));
                followText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_icon, 0, 0, 0);
                setBackgroundResource(R.drawable.btn_follow);
                setTag(followText);
                setTag(R.id.image_follow_btn, false);
            }
            setOnClickListener(this);
        }
    }

    /**
     * Compact style: the icon always shows, and only its drawable and the background follow
     * is_following. The image_follow_btn tag is always false here, so refresh rebinds with this
     * method.
     */
    public void bindAvatar(User user, UserAPI api, Context context) {
        if (api == null || user == null) return;
        this.user = user;
        this.api = api;
        this.context = context;
        progressView.setVisibility(GONE);
        setEnabled(true);
        if (api.isMe(user.id)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            followIcon.setVisibility(VISIBLE);
            if (user.is_following) {
                followIcon.setImageResource(R.drawable.following_avatar);
                setBackgroundResource(R.drawable.btn_following);
            } else {
                followIcon.setImageResource(R.drawable.follow_avatar);
                setBackgroundResource(R.drawable.btn_follow);
            }
            setOnClickListener(FollowButton.this);
            setTag(followIcon);
            setTag(R.id.image_follow_btn, false);
        }
    }

    @Override
    public void onClick(final View v) {
        // Tags from the last bind: the child to hide while the request runs, and the flag refresh
        // uses to choose the bind method.
        final View targetView = (View) v.getTag();
        final boolean isAvatar = (boolean) v.getTag(R.id.image_follow_btn);
        if (user == null || api == null || !attached) return;
        if (targetView == null) return;

        // Disabled until refresh, so a second tap cannot send another request while one is
        // pending. If the view has detached by then, it stays disabled until it is bound again.
        setEnabled(false);

        progressView.setVisibility(VISIBLE);
        // The neutral background with the label or icon hidden leaves only the progress indicator
        // visible; the next bind restores both.
        v.setBackgroundResource(R.drawable.btn_follow_default);
        targetView.setVisibility(INVISIBLE);
        // Captured so the callbacks update the user that was clicked, even if a later bind
        // replaces the user field.
        final User target = user;
        if (user.is_following) {
            api.unFollow(user.id).subscribe(new Consumer<User>() {
                @Override
                public void accept(User u) throws Exception {
                    target.is_following = false;
                    User account = api.getAccount();
                    account.following_count--;
                    // Clamped at zero, so a stored count of 0 goes to -1 and back to 0 instead of
                    // staying negative.
                    if (account.following_count < 0) account.following_count = 0;
                    // Saves the account counts, then posts the account's new following count and
                    // the target's new followers count on the bus.
                    api.saveAccountNumbers(account);
                    BusHolder.getBus().post(new CountChangedEvent(account.id, 1, account.following_count));
                    target.followers_count--;
                    BusHolder.getBus().post(new CountChangedEvent(target.id, 2, target.followers_count));
                    refresh(targetView, isAvatar);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    // On failure no flag or count has changed, so refresh redraws the state from
                    // before the click; the error then goes to ErrorHandler.
                    refresh(targetView, isAvatar);
                    ErrorHandler.handle(t);
                }
            });
        } else {
            api.follow(user.id).subscribe(new Consumer<User>() {
                @Override
                public void accept(User u) throws Exception {
                    // Mirror of the unfollow path: the flag becomes true and both counts rise by
                    // one before the same save, events and rebind.
                    target.is_following = true;
                    User account = api.getAccount();
                    account.following_count++;
                    api.saveAccountNumbers(account);
                    BusHolder.getBus().post(new CountChangedEvent(account.id, 1, account.following_count));
                    target.followers_count++;
                    BusHolder.getBus().post(new CountChangedEvent(target.id, 2, target.followers_count));
                    v.findViewById(R.id.text_follow_btn);

                    refresh(targetView, isAvatar);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    refresh(targetView, isAvatar);
                    ErrorHandler.handle(t);
                }
            });
        }
    }

    // Rebinds the button in the mode it showed before the request, if still attached.
    private void refresh(View targetView, boolean isAvatar) {
        if (attached) {
            setEnabled(true);
            // Example: bindFollowing while following tags the icon with true, so this calls
            // bindFollowing; bindAvatar tags the icon with false, so bindAvatar; the text state
            // tags a TextView and goes to bindFollowing.
            if (targetView instanceof ImageView) {
                if (isAvatar) bindFollowing(user, api, context);
                else bindAvatar(user, api, context);
            } else {
                bindFollowing(user, api, context);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }
}
