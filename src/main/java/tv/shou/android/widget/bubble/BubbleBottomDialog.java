/*
 * Shows a bottom-anchored dialog with a user's profile and the actions the signed-in account may
 * take on that user in the owner's room. The constructor inflates and binds the layout, places the
 * window and starts loadUser. loadUser fetches the viewer's role and the target's role together;
 * once both arrive it fills the profile views, and buildMenu refills menuItems, the list
 * BubbleAdapter renders. Row taps reach onItemClick, which dispatches by item type to the
 * moderator or mute role calls or to the @ listener. Each subscription is kept in disposable,
 * which dismiss disposes, and a successful role change dismisses the dialog.
 */
package tv.shou.android.widget.bubble;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.vec.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.RoleAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Role;
import tv.shou.android.api.model.User;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.widget.ExpandTextView;
import tv.shou.android.widget.FollowButton;

public class BubbleBottomDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * The user the dialog is about. When source is "LinkTextView", loadUser overwrites it with the
     * id returned by userApi.show, and later role calls and avatar taps use that value.
     */
    private String userId;
    /**
     * Room owner; every role show, create and delete call is scoped by this id.
     */
    private String ownerId;
    /**
     * Set once in the constructor from UserAPI.isMe(ownerId); when true, buildMenu offers the
     * owner's set of actions.
     */
    private boolean isMe;

    /**
     * Only compared with "LinkTextView" in loadUser, to decide whether userId must be resolved
     * through userApi.show first.
     */
    private String source;

    private Context context;
    private UserAPI userApi;

    private BubbleAdapter adapter;
    private RoleAPI roleApi;
    /**
     * Holds only the latest subscription, whether a load or a role change; each subscribe
     * overwrites it, and dismiss disposes whatever it holds at that moment.
     */
    private Disposable disposable;
    /**
     * Created lazily by whichever of setMuted or toggleModerator runs first and then shared by
     * both; on a successful role change it only dismisses the dialog.
     */
    private Consumer<User> roleChangeObserver;

    /**
     * One menu row. type picks the action in onItemClick (0 moderator toggle, 1 @ mention, 2 mute
     * toggle) and also serves as the row id; iconRes and titleRes are resource ids the adapter
     * displays.
     */
    private static class ActionItem {
        public User user;
        public int type;
        public int iconRes;
        public int titleRes;
        public boolean loading;

        public ActionItem(int type, User user, int icon, int title, boolean loading) {
            this.type = type;
            this.user = user;
            this.iconRes = icon;
            this.titleRes = title;
            this.loading = loading;
        }
    }

    /**
     * Backing list of BubbleAdapter; buildMenu clears and refills it, then notifies the adapter.
     */
    private List<ActionItem> menuItems = new ArrayList<>();
    private android.support.v7.app.AlertDialog muteDialog;
    private OnAtListener atListener;

    @BindView(R.id.loading)
    View mLoading;
    @BindView(R.id.username)
    TextView mUserNameView;
    @BindView(R.id.display_name)
    TextView mDisplayNameView;
    @BindView(R.id.biography)
    ExpandTextView mBiographyView;
    @BindView(R.id.profile_follow_btn)
    FollowButton mFollowButton;
    @BindView(android.R.id.list)
    ListView mListView;
    @BindView(R.id.avatar)
    SimpleDraweeView mAvatarView;
    @BindView(R.id.blur)
    View mBlurView;

    /**
     * Failure handler for role create and delete calls: it reports through ErrorHandler and leaves
     * the dialog open, since only success dismisses it.
     */
    private Consumer<Throwable> errorObserver = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            ErrorHandler.handle(throwable);
        }
    };

    /**
     * Inner class, so it reads the dialog's menuItems and context directly rather than holding its
     * own copy.
     */
    public class BubbleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Returns the action type instead of the position, so getView can style rows by what
            // they do.
            return menuItems.get(i).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their child views cached in the tag; recycled rows
            // reuse the cached holder instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.bottom_list_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.list_image);
                holder.title = (TextView) convertView.findViewById(R.id.list_title);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.list_progress_bar);
                holder.hintView = convertView.findViewById(android.R.id.hint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set visibility, because a recycled row may still carry another item's
            // loading state.
            if (menuItems.get(position).loading) {
                holder.title.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            }

            // Type 2 is the mute or unmute row, drawn in red; the else branch resets black so a
            // recycled red row does not keep its color.
            if (getItemId(position) == 2) {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.shou_red));
            } else {
                holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }

            holder.icon.setImageResource(menuItems.get(position).iconRes);
            holder.title.setText(menuItems.get(position).titleRes);
            return convertView;
        }

    }

    static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public ProgressBar progress;
        public View hintView;
    }

    /**
     * themeResId goes to Dialog; userId is the profile shown, ownerId scopes the role calls, and
     * source decides how loadUser resolves userId.
     */
    public BubbleBottomDialog(Context context, int themeResId, String userId, String ownerId,
            String source) {
        super(context, themeResId);

        this.context = context;
        userApi = new UserAPI();
        roleApi = new RoleAPI();
        this.userId = userId;
        this.ownerId = ownerId;
        this.source = source;
        this.isMe = userApi.isMe(this.ownerId);

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_bottom, null, false);
        setContentView(view);
        // Fills the @BindView fields from the inflated view, so every step below that touches them
        // must run after this.
        ButterKnife.bind(this, view);

        adapter = new BubbleAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // When ScreenWorkerService reports recording type 2, the window becomes TYPE_SYSTEM_ALERT,
        // a system window type Android draws above ordinary app windows.
        if (ScreenWorkerService.getRecordingType(this.context) == 2) {
            wmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        getWindow().setAttributes(wmlp);

        loadUser();

        // Set after ButterKnife.bind, so it replaces the debounced avatar listener the binding
        // installed; a tap opens the profile for the current userId and closes the dialog.
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.start(BubbleBottomDialog.this.context, BubbleBottomDialog.this.userId);
                BubbleBottomDialog.this.dismiss();
            }
        });

        // Tablets get a fixed 480dp width, other devices the full screen width; the height wraps
        // content in both cases.
        if (DeviceInfo.isTablet(this.context)) {
            getWindow().setLayout(DisplayUtils.dpToPx(480.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
    }

    @Override public void dismiss() {
        // Disposing stops the latest pending call from reaching its callbacks, so views are not
        // updated after the dialog is gone.
        if (disposable != null) {
            disposable.dispose();
        }
        super.dismiss();
    }

    @OnClick(R.id.avatar)
    void clickAvatar() {
        ProfileActivity.start(getContext(), userId);
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActionItem item = menuItems.get(position);
        // Taps on rows whose loading flag is set are ignored.
        if (item.loading) return;

        switch (item.type) {
            case 0:
                toggleModerator(item.user);
                break;
            case 2:
                toggleMute(item.user);
                break;
            case 1:
                if (atListener != null) {
                    // The listener is optional; the dialog closes either way.
                    atListener.onAtSelected();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    private void toggleMute(final User user) {
        if (user == null) {
            return;
        }

        // A user whose role is "hater" is muted, so the tap unmutes at once without confirmation;
        // muting always goes through the confirm dialog below.
        if (TextUtils.equals(user.role, "hater")) {
            setMuted(false);
        } else {
            // Built once and cached, so its title and message keep the display name of the user it
            // was first built for; isMe picks the owner wording or the manager wording.
            if (muteDialog == null) {
                String description = isMe ? context.getString(R.string.msg_mute_description,
                        user.display_name)
                        : context.getString(R.string.msg_mute_description_manager,
                                user.display_name);
                muteDialog = new android.support.v7.app.AlertDialog.Builder(getContext()).setTitle(
                        context.getString(R.string.msg_mute_title, user.display_name))
                        .setMessage(description)
                        .setPositiveButton(R.string.msg_mute_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setMuted(true);
                            }
                        })
                        .setNegativeButton(R.string.msg_mute_cancel, null)
                        .create();
                // Button colors are set in the show callback, once the dialog's buttons exist.
                muteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        muteDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
                        muteDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(getContext(), R.color.body_text_second));
                    }
                });
            }
            // Gives the confirm dialog the same window type this dialog received in the
            // constructor under the same recording-type check.
            if (ScreenWorkerService.getRecordingType(context) == 2) {
                Window window = muteDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams windowParams = window.getAttributes();
                    windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    window.setAttributes(windowParams);
                }
            }
            muteDialog.show();
        }
    }

    /**
     * true creates a "hater" role for userId under ownerId; false deletes that user's role there.
     * Either result reaches roleChangeObserver, which dismisses.
     */
    private void setMuted(boolean muted) {
        if (roleChangeObserver == null) {
            roleChangeObserver = new Consumer<User>() {
                @Override
                public void accept(User user) {
                    onRoleChanged(user);
                }

                public void onRoleChanged(User user) {
                    dismiss();
                }
            };
        }

        Observable<User> role;
        if (muted) {
            role = roleApi.create(ownerId, new Role("hater", userId));
        } else {
            role = roleApi.delete(ownerId, userId);
        }

        disposable = role.subscribe(roleChangeObserver, errorObserver);
    }

    /**
     * Reads user.role directly, so user must not be null here.
     */
    private void toggleModerator(final User user) {
        if (roleChangeObserver == null) {
            roleChangeObserver = new Consumer<User>() {
                @Override
                public void accept(User user) {
                    onRoleChanged(user);
                }

                public void onRoleChanged(User user) {
                    dismiss();
                }
            };
        }

        Observable<User> role;
        // Example: role "moderator" leads to delete(ownerId, userId); role null or "hater" leads
        // to create with a new "moderator" role. TextUtils.equals treats a null role as not equal.
        if (TextUtils.equals(user.role, "moderator")) {
            role = roleApi.delete(ownerId, userId);
        } else {
            role = roleApi.create(ownerId, new Role("moderator", userId));
        }

        disposable = role.subscribe(roleChangeObserver, errorObserver);
    }

    private void bindUser(User target) {
        // Reads target.avatar.small_url, so the user must come with an avatar object.
        mAvatarView.setImageURI(target.avatar.small_url);
        mUserNameView.setText(target.username);

        // Name and badge appear only for a non-empty display name. Badge precedence is owner (1),
        // then moderator (0), then verified (2); for example, a verified moderator gets badge 0.
        if (!TextUtils.isEmpty(target.display_name)) {
            mDisplayNameView.setText(target.display_name);
            mDisplayNameView.setVisibility(View.VISIBLE);
            if (TextUtils.equals(ownerId, target.id)) {
                TextBadges.setBadge(getContext(), mDisplayNameView, 1);
            } else if (TextUtils.equals(target.role, "moderator")) {
                TextBadges.setBadge(getContext(), mDisplayNameView, 0);
            } else if (target.is_verified) {
                TextBadges.setBadge(getContext(), mDisplayNameView, 2);
            }
        }
    }

    private void loadUser() {
        // Role of the signed-in account in the owner's room; it is paired with the target's role
        // so buildMenu can decide what the viewer may do.
        Observable<User> ownRole = roleApi.show(ownerId,
                userApi.getAccount().id);
        Observable<Pair<User, User>> role;
        // For "LinkTextView" the user is first fetched through userApi.show, and target.id is
        // written back into userId before the target's role is requested.
        if (TextUtils.equals("LinkTextView", source)) {
            role = userApi.show(userId).flatMap(new Function<User, Observable<Pair<User, User>>>() {
                @Override
                public Observable<Pair<User, User>> apply(User target)
                        throws Exception {
                    userId = target.id;
                    return ownRole.zipWith(roleApi.show(ownerId, userId),
                            new BiFunction<User, User, Pair<User, User>>() {
                                @Override
                                public Pair<User, User> apply(User user, User targetUser) {
                                    return Pair.create(user, targetUser);
                                }
                            });
                }
            });
        } else {
            // zipWith emits once both role lookups have emitted: pair.first is the viewer and
            // pair.second the target.
            role = ownRole.zipWith(roleApi.show(ownerId, userId),
                    new BiFunction<User, User, Pair<User, User>>() {
                        @Override
                        public Pair<User, User> apply(User user, User targetUser) {
                            return Pair.create(user, targetUser);
                        }
                    });
        }
        disposable = role.subscribe(
                new Consumer<Pair<User, User>>() {
                    @Override
                    public void accept(Pair<User, User> userUserPair) {
                        onPairLoaded(userUserPair);
                    }

                    public void onPairLoaded(Pair<User, User> pair) {
                        User targetUser = pair.second;
                        bindUser(targetUser);
                        bindProfileDetails(targetUser);
                        // Same precedence as the badge in bindUser: the owner gets the broadcaster
                        // icon, then a moderator, then a verified user; anyone else has the icon
                        // cleared.
                        if (TextUtils.equals(ownerId, targetUser.id)) {
                            setRoleIcon(0);
                        } else if (TextUtils.equals(targetUser.role, "moderator")) {
                            setRoleIcon(1);
                        } else if (targetUser.is_verified) {
                            setRoleIcon(2);
                        } else {
                            setRoleIcon(-1);
                        }

                        // buildMenu takes the target first and the viewer second, the reverse of
                        // the pair's order.
                        buildMenu(targetUser, pair.first);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                        // The spinner is hidden on failure as well, so it does not keep spinning;
                        // the menu stays as it was.
                        mLoading.setVisibility(View.GONE);
                        ErrorHandler.handle(throwable);
                    }
                }
        );
    }

    // 0 = broadcaster, 1 = moderator, 2 = verified, anything else clears the icon
    private void setRoleIcon(int role) {
        Drawable drawable;
        // 16dp converted to pixels; bounds must be set because setCompoundDrawablesRelative draws
        // a drawable with the bounds it already has.
        int size = DisplayUtils.dpToPx(16.0F);

        switch (role) {
            case 0:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_broadcaster);
                drawable.setBounds(0, 0, size, size);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_moderator);
                drawable.setBounds(0, 0, size, size);
                break;
            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_verified);
                drawable.setBounds(0, 0, size, size);
                break;
            default:
                drawable = null;
        }
        // Puts the icon in the end slot (the right side in left-to-right layouts); a null drawable
        // removes any earlier icon.
        TextViewCompat.setCompoundDrawablesRelative(mDisplayNameView, null, null, drawable, null);
    }

    private void bindProfileDetails(User target) {
        mFollowButton.bindFollowing(target, userApi, context);

        if (!TextUtils.isEmpty(target.display_name)) {
            mDisplayNameView.setText(target.display_name);
            mDisplayNameView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(target.biography)) {
            mBiographyView.setText(target.biography);
            mBiographyView.setVisibility(View.VISIBLE);
            // When the biography folds, the blur overlay is made visible.
            mBiographyView.setOnFoldListener(new ExpandTextView.OnFoldListener() {
                @Override
                public void onFold() {
                    mBlurView.setVisibility(View.VISIBLE);
                }
            });
        }
        // Hides the loading indicator once the profile is bound; the error path in loadUser hides
        // it too.
        mLoading.setVisibility(View.GONE);
    }

    private void buildMenu(User targetUser, User ownUser) {
        // Cleared first so that a rebuild never duplicates rows.
        menuItems.clear();

        // Both roles are compared with equals, so neither may be null at this point.
        String targetRole = targetUser.role;
        String ownRole = ownUser.role;
        // Example: the owner viewing a plain user gets moderate (0), mute (2) and @ (1); the owner
        // viewing their own profile gets only @.
        if (isMe) {
            if (targetRole.equals("moderator")) {
                menuItems.add(new ActionItem(0, targetUser, R.drawable.ic_msg_tools_moderate,
                        R.string.msg_popup_moderate_cancel, false));
            } else if (targetRole.equals("hater")) {
                menuItems.add(
                        new ActionItem(2, targetUser, R.drawable.ic_msg_tools_ban, R.string.msg_unmute,
                                false));
            } else {
                // require not owner
                if (!TextUtils.equals(targetUser.id, ownUser.id)) {
                    menuItems.add(new ActionItem(0, targetUser, R.drawable.ic_msg_tools_moderate,
                            R.string.msg_popup_moderate, false));
                    menuItems.add(
                            new ActionItem(2, targetUser, R.drawable.ic_msg_tools_ban, R.string.msg_mute,
                                    false));
                }
            }
        } else {
            // A moderator viewer may mute or unmute anyone except the owner and other moderators,
            // and is never offered the moderator toggle.
            if (ownRole.equals("moderator") && !targetUser.id.equals(ownerId)) {
                if (targetRole.equals("hater")) {
                    menuItems.add(new ActionItem(2, targetUser, R.drawable.ic_msg_tools_ban,
                            R.string.msg_unmute, false));
                } else if (!targetRole.equals("moderator")) {
                    menuItems.add(new ActionItem(2, targetUser, R.drawable.ic_msg_tools_ban,
                            R.string.msg_mute, false));
                }
            }
        }

        // The @ row is appended last for every viewer.
        menuItems.add(
                new ActionItem(1, targetUser, R.drawable.ic_msg_tools_at, R.string.msg_popup_at, false));
        adapter.notifyDataSetChanged();
    }

    /**
     * Optional callback fired when the @ row is tapped, just before the dialog closes.
     */
    public void setAtListener(OnAtListener listener) {
        this.atListener = listener;
    }

    public interface OnAtListener {

        void onAtSelected();
    }
}
