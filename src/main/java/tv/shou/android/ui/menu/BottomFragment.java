/*
 * Shows a user card in a bottom sheet dialog: avatar, username, display name with a badge,
 * biography, a follow button, and a short list of chat actions (toggle moderator, mention, mute or
 * unmute). Which factory created the fragment decides where the user comes from: a passed User
 * object, a fetch by name, or a paired role lookup of the target and the signed-in account. The
 * paired lookup feeds buildMenuItems, which fills menuItems for MenuAdapter. onItemClick then maps
 * the tapped item's action code to role API calls or to the mention callback. Role calls show a
 * blocking progress dialog and dismiss the sheet on success; failures are reported and only close
 * the progress dialog.
 */
package tv.shou.android.ui.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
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
import tv.shou.android.ui.msg.MessageDetailsActivity;
import tv.shou.android.ui.msg.MsgListFragment;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.widget.ExpandTextView;
import tv.shou.android.widget.FollowButton;

public class BottomFragment extends com.trello.rxlifecycle2.components.support.RxAppCompatDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Stores the ids and source tag that onCreate reads back; with no "user" or "name" argument,
     * onCreateView takes the loadUserPair path, which is the only path that builds the full menu.
     */
    public static BottomFragment newInstance(String userId,
                                             String broadcasterId,
                                             String from) {
        BottomFragment fragment = new BottomFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("broadcasterId", broadcasterId);
        args.putString("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    public static BottomFragment newInstanceForUser(final User user) {
        return newInstanceForUserShowAt(user, false);
    }

    /**
     * With showAt false, this path builds no menu items, so the list stays empty; with showAt true
     * it holds only the mention entry.
     */
    public static BottomFragment newInstanceForUserShowAt(final User user, boolean showAt) {
        BottomFragment fragment = new BottomFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putBoolean("show_at", showAt);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreateView fetches this user with userApi.show(name); that path builds no menu items.
     */
    public static BottomFragment newInstanceForName(final String name) {
        BottomFragment fragment = new BottomFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives the mention action's user; when set, it takes precedence over appending to a parent
     * MsgListFragment.
     */
    public interface OnUserActionListener {
        void onUserAction(User user);
    }

    private Context activity;
    private UserAPI userApi;
    private RoleAPI roleApi;
    private BottomFragment.MenuAdapter adapter;

    private String broadcasterId;
    private String userId;
    private String name;
    private String from;
    private User user;
    /**
     * True when broadcasterId belongs to the signed-in account; it selects the broadcaster branch
     * of buildMenuItems and the wording of the mute dialog.
     */
    private boolean isMe;
    private boolean showAt;


    @BindView(R.id.loading) View mLoading;
    @BindView(R.id.username) TextView mUserNameView;
    @BindView(R.id.display_name) TextView mDisplayNameView;
    @BindView(R.id.biography) ExpandTextView mBiographyView;
    @BindView(R.id.profile_follow_btn) FollowButton mFollowButton;
    @BindView(android.R.id.list) ListView mListView;
    @BindView(R.id.avatar) SimpleDraweeView mAvatarView;
    @BindView(R.id.blur) View mBlurView;

    private AlertDialog muteDialog;
    /**
     * Created lazily by setMuted or toggleModerator and then shared by both, so either role change
     * ends the same way by dismissing the sheet.
     */
    private Consumer<User> roleConsumer;
    /**
     * Replaced on every showProgress call; errorConsumer and onDestroyView close whichever dialog
     * it last pointed to.
     */
    private ProgressDialog progressDialog;
    private List<ActionItem> menuItems = new ArrayList<>();

    private OnUserActionListener listener;

    /**
     * Each factory sets arguments, so getArguments() is non-null here; keys a factory did not set
     * read as null, or false for show_at.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        this.userApi = new UserAPI();
        this.roleApi = new RoleAPI();
        this.setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);
        this.userId = getArguments().getString("userId");
        this.broadcasterId = getArguments().getString("broadcasterId");
        this.from = getArguments().getString("from");
        this.user = getArguments().getParcelable("user");
        this.name = getArguments().getString("name");
        this.showAt = getArguments().getBoolean("show_at", false);
        // Computed once at creation; later changes to broadcasterId do not update it.
        this.isMe = userApi.isMe(broadcasterId);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Tablets get a fixed 480dp wide sheet; other devices use the full width. Height wraps its
        // content in both cases.
        if (DeviceInfo.isTablet(getContext())) {
            getDialog().getWindow().setLayout(DisplayUtils.dpToPx(480.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Lets a tap outside the sheet dismiss it.
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Not cancelable, so the user cannot close it while a role request is running; only
     * errorConsumer, onDestroyView or the dismissal of the sheet ends it.
     */
    private void showProgress(int msgResId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(msgResId));
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom, container, false);
        ButterKnife.bind(this, view);
        adapter = new MenuAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // Anchors the sheet to the bottom centre of the screen.
        WindowManager.LayoutParams attrs = getDialog().getWindow().getAttributes();
        attrs.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // When getRecordingType returns 2, the window type becomes TYPE_SYSTEM_ALERT;
        // showMuteDialog applies the same check so the mute dialog gets the same window type.
        if (ScreenWorkerService.getRecordingType(getActivity()) == 2) {
            attrs.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        getDialog().getWindow().setAttributes(attrs);
        // Three sources, checked in order: a parcelled User, then a non-empty name, then the
        // id-based paired lookup.
        if (user != null) {
            bindUserInfo(user);
            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(activity, user.id);
                    dismiss();
                }
            });
            // A biography already on the passed user is shown at once; otherwise loadBiography
            // fetches the full record by id.
            if (!TextUtils.isEmpty(user.biography)) {
                mLoading.setVisibility(View.GONE);
                mBiographyView.setText(user.biography);
                mBiographyView.setVisibility(View.VISIBLE);
                mBiographyView.setOnFoldListener(new ExpandTextView.OnFoldListener() {
                    @Override
                    public void onFold() {
                        mBlurView.setVisibility(View.VISIBLE);
                    }
                });
                mBiographyView.setHost(getActivity(), null, 2, null, null);
            } else {
                loadBiography(user.id);
            }
            // Only with showAt does the passed-user path get a menu, and that menu holds just the
            // mention entry.
            if (showAt) {
                buildAtOnlyMenu(user);
            }
        } else if (!TextUtils.isEmpty(name)) {
            loadUserByName(name);
        } else {
            loadUserPair();
            // The listener reads the userId field when clicked, so it uses the id that
            // loadUserPair may have written back by then.
            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(activity, userId);
                    dismiss();
                }
            });
        }
        return view;
    }

    /**
     * Bound by the view binding. A view holds a single click listener, so the listeners set later
     * in onCreateView or loadUserByName replace this one once they run.
     */
    @OnClick(R.id.avatar)
    void clickAvatar() {
        ProfileActivity.start(getContext(), userId);
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a progress dialog still showing so it does not stay on screen after the sheet's
        // views are gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions line up with menuItems because MenuAdapter's count is menuItems.size().
        ActionItem item = menuItems.get(position);
        // A disabled row shows a spinner instead of a title, and taps on it do nothing.
        if (item.disabled) {
            return;
        }
        switch (item.action) {
            case 0:
                toggleModerator(item.user);
                break;
            case 1:
                // The mention goes to the registered listener if there is one, else to a parent
                // MsgListFragment as the target's username; with neither, the sheet just closes.
                if (listener != null) {
                    listener.onUserAction(item.user);
                } else if (getParentFragment() instanceof MsgListFragment) {
                    MsgListFragment fragment = ((MsgListFragment)getParentFragment());
                    if (fragment != null) {
                        fragment.appendMention(item.user.username);
                    }
                }
                // dismissAllowingStateLoss does not throw if the host has already saved its state.
                dismissAllowingStateLoss();
                break;
            case 2:
                showMuteDialog(item.user);
                break;
        }
    }

    /**
     * A user whose role is already "hater" is unmuted at once with no confirmation; any other role
     * goes through the confirm dialog.
     */
    private void showMuteDialog(User lostAccess) {
        if (lostAccess == null) {
            return;
        }
        if (TextUtils.equals(lostAccess.role, "hater")) {
            setMuted(false);
            return;
        }
        // Built once per fragment and reused, so its title and message use the display name of the
        // user passed on the first call.
        if (muteDialog == null) {
            String summary = isMe ? getString(R.string.msg_mute_description, lostAccess.display_name) :
                    getString(R.string.msg_mute_description_manager, lostAccess.display_name);
            muteDialog = new AlertDialog.Builder(getContext()).setTitle(getString(R.string.msg_mute_title, lostAccess.display_name))
                    .setMessage(summary)
                    .setPositiveButton(R.string.msg_mute_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setMuted(true);
                        }
                    })
                    .setNegativeButton(R.string.msg_mute_cancel, null)
                    .create();

            // An AlertDialog's buttons can only be reached once it is shown, so they are coloured
            // in the show listener: red for confirm and the secondary text colour for cancel.
            muteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    muteDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
                    muteDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(getContext(), R.color.body_text_second));
                }
            });
        }
        // Checked on each show, before show(), so the window type is in place when the dialog
        // appears.
        if (ScreenWorkerService.getRecordingType(getActivity()) == 2) {
            Window window = muteDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                window.setAttributes(attrs);
            }
        }
        muteDialog.show();
    }

    /**
     * Returns early when detached, because showProgress needs the fragment's resources and
     * activity. grant true creates a "hater" role for userId on the broadcaster; false deletes
     * that user's role.
     */
    private void setMuted(boolean grant) {
        if (!isAdded()) {
            return;
        }
        showProgress(R.string.activity_screen_live_loading);
        if (roleConsumer == null) {
            roleConsumer = new Consumer<User>() {
                @Override public void accept(User user) throws Exception {
                    onRoleChanged(user);
                }

                public void onRoleChanged(User user) {
                    dismiss();
                }
            };
        }
        (grant ? roleApi.create(broadcasterId, new Role("hater", userId)) :
                roleApi.delete(broadcasterId, userId)).compose(bindToLifecycle())
                .subscribe(roleConsumer, errorConsumer);
    }

    /**
     * Toggles on the role: for example, role "moderator" shows the un-moderator message and
     * deletes the role; any other role, including null, shows the moderator message and creates a
     * "moderator" role for userId.
     */
    private void toggleModerator(User user) {
        if (roleConsumer == null) {
            roleConsumer = new Consumer<User>() {
                @Override public void accept(User user) throws Exception {
                    onRoleChanged(user);
                }

                public void onRoleChanged(User user) {
                    dismiss();
                }
            };
        }
        Observable<User> resultObservable;
        if (TextUtils.equals(user.role, "moderator")) {
            showProgress(R.string.fragment_bottom_un_moderator_info);
            resultObservable = roleApi.delete(broadcasterId, userId);
        } else {
            showProgress(R.string.fragment_bottom_moderator_info);
            resultObservable = roleApi.create(broadcasterId, new Role("moderator", userId));
        }
        // bindToLifecycle ties the request to the fragment's lifecycle, so the result callbacks
        // are not delivered after the fragment is torn down.
        resultObservable.compose(bindToLifecycle())
                .subscribe(roleConsumer, errorConsumer);
    }

    /**
     * Shared by both role calls. It closes the progress dialog but leaves the sheet open, so the
     * user can try again.
     */
    private Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
            ErrorHandler.handle(t);
            progressDialog.dismiss();
        }
    };

    /**
     * On success, the avatar click and the user fields are bound to the fetched user. On failure,
     * the sheet dismisses itself because there is nothing to show.
     */
    private void loadUserByName(String name) {
        userApi.show(name).compose(bindToLifecycle()).subscribe(new Consumer<User>() {
            @Override
            public void accept(final User user) throws Exception {
                mAvatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(activity, user.id);
                        dismiss();
                    }
                });
                bindUserInfo(user);
                mBiographyView.setText(user.biography);
                mBiographyView.setVisibility(View.VISIBLE);
                mBiographyView.setOnFoldListener(new ExpandTextView.OnFoldListener() {
                    @Override
                    public void onFold() {
                        mBlurView.setVisibility(View.VISIBLE);
                    }
                });
                mBiographyView.setHost(getActivity(), null, 2, null, null);
                mLoading.setVisibility(View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                ErrorHandler.handle(t);
                mLoading.setVisibility(View.GONE);
                dismiss();
            }
        });
    }

    /**
     * user.avatar must be non-null. The badge is set only when a display name is present, and only
     * the first match applies: the broadcaster id check, then the moderator role, then
     * verification.
     */
    private void bindUserInfo(User user) {
        mAvatarView.setImageURI(user.avatar.small_url);
        mUserNameView.setText(user.username);
        if (!TextUtils.isEmpty(user.display_name)) {
            mDisplayNameView.setText(user.display_name);
            mDisplayNameView.setVisibility(View.VISIBLE);
            if (TextUtils.equals(broadcasterId, user.id)) {
                TextBadges.setBadge(getContext(), mDisplayNameView, 1);
            } else if (TextUtils.equals(user.role, "moderator")) {
                TextBadges.setBadge(getContext(), mDisplayNameView, 0);
            } else if (user.is_verified) {
                TextBadges.setBadge(getContext(), mDisplayNameView, 2);
            }
        }
    }

    /**
     * The sheet stays open if this fetch fails; only the loading view is hidden.
     */
    private void loadBiography(String userId) {
        userApi.show(userId).compose(bindToLifecycle())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        mBiographyView.setText(user.biography);
                        mBiographyView.setVisibility(View.VISIBLE);
                        mBiographyView.setOnFoldListener(new ExpandTextView.OnFoldListener() {
                            @Override
                            public void onFold() {
                                mBlurView.setVisibility(View.VISIBLE);
                            }
                        });
                        mBiographyView.setHost(getActivity(), null, 2, null, null);
                        mLoading.setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        mLoading.setVisibility(View.GONE);
                        ErrorHandler.handle(t);
                    }
                });
    }

    /**
     * Looks up the signed-in account's role record on this broadcaster; userApi.getAccount() must
     * return a non-null account here.
     */
    private void loadUserPair() {
        final Observable<User> accountObservable = roleApi.show(broadcasterId,
                userApi.getAccount().id);
        Observable<Pair<User, User>> pairObservable;
        // For the "LinkTextView" source, userId is first resolved through userApi.show and the
        // field is overwritten with the returned id before the role lookup, so later role calls
        // and avatar clicks use that id.
        if (TextUtils.equals("LinkTextView", from)) {
            pairObservable = userApi.show(userId).flatMap(new Function<User, Observable<Pair<User, User>>>() {
                @Override
                public Observable<Pair<User, User>> apply(final User user) throws Exception {
                    userId = user.id;
                    // zipWith emits one pair only once both role lookups have emitted, so the menu
                    // is built with the account's role and the target's role known together.
                    return accountObservable.zipWith(roleApi.show(broadcasterId, userId), new BiFunction<User, User, Pair<User, User>>() {
                        @Override
                        public Pair<User, User> apply(User account, User remote) throws Exception {
                            return Pair.create(account, remote);
                        }
                    });
                }
            });
        } else {
            pairObservable = accountObservable.zipWith(roleApi.show(broadcasterId, userId), new BiFunction<User, User, Pair<User, User>>() {
                @Override
                public Pair<User, User> apply(User account, User remote) throws Exception {
                    return Pair.create(account, remote);
                }
            });
        }
        pairObservable.compose(bindToLifecycle())
                .subscribe(new Consumer<Pair<User, User>>() {
                    @Override
                    public void accept(Pair<User, User> accountWithRemote) throws Exception {
                        // In each pair, second is the target user and first is the signed-in
                        // account.
                        User user = accountWithRemote.second;
                        bindUserInfo(user);
                        bindFollowState(user);
                        // Replaces the drawable that bindUserInfo set, using setRoleBadge's own
                        // codes: for example, a target whose id equals broadcasterId gets the
                        // broadcaster icon even if its role is "moderator".
                        if (TextUtils.equals(broadcasterId, user.id)) {
                            setRoleBadge(0);
                        } else if (TextUtils.equals(user.role, "moderator")) {
                            setRoleBadge(1);
                        } else if (user.is_verified) {
                            setRoleBadge(2);
                        } else {
                            setRoleBadge(-1);
                        }
                        buildMenuItems(user, accountWithRemote.first);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        mLoading.setVisibility(View.GONE);
                        ErrorHandler.handle(t);
                    }
                });
    }

    // 0 = broadcaster, 1 = moderator, 2 = verified, anything else clears the badge
    private void setRoleBadge(int type) {
        Drawable drawable = null;
        // Each icon is drawn as a 16dp square.
        int size = DisplayUtils.dpToPx(16.0F);
        switch (type) {
            case 0:
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_broadcaster);
                drawable.setBounds(0, 0, size, size);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_moderator);
                drawable.setBounds(0, 0, size, size);
                break;
            case 2:
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_verified);
                drawable.setBounds(0, 0, size, size);
                break;
        }
        // The drawable goes in the end slot of the relative API, so it sits after the text in the
        // current layout direction; null clears any earlier badge.
        TextViewCompat.setCompoundDrawablesRelative(mDisplayNameView, null, null, drawable, null);
    }

    /**
     * Binds the follow button and fills the display name and biography from the role lookup's
     * user, then hides the loading view whether or not a biography is present.
     */
    private void bindFollowState(User user) {
        mFollowButton.bindFollowing(user, userApi, getActivity());
        if (!TextUtils.isEmpty(user.display_name)) {
            mDisplayNameView.setText(user.display_name);
            mDisplayNameView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(user.biography)) {
            mBiographyView.setText(user.biography);
            mBiographyView.setVisibility(View.VISIBLE);
            mBiographyView.setOnFoldListener(new ExpandTextView.OnFoldListener() {
                @Override
                public void onFold() {
                    mBlurView.setVisibility(View.VISIBLE);
                }
            });
            // Inside MessageDetailsActivity the biography host gets mode 4 and the account id.
            // Anywhere else, the parent fragment must be a MsgListFragment or null, and its user
            // id is passed when it is present.
            if (getActivity() instanceof MessageDetailsActivity) {
                mBiographyView.setHost(getActivity(), null,
                        4, userApi.getAccount().id, this);
            } else {
                MsgListFragment fragment = (MsgListFragment)getParentFragment();
                mBiographyView.setHost(getActivity(), fragment, 3,
                        fragment == null ? null : fragment.getUserId(), this);
            }
        }
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list from scratch. A broadcaster viewing a plain viewer gets moderate, mute and
     * mention; viewing a moderator gets un-moderate and mention; viewing a muted user gets unmute
     * and mention. Both roles must be non-null because equals is called on them.
     */
    private void buildMenuItems(User lostAccess, User account) {
        menuItems.clear();
        String userRole = lostAccess.role;
        String accountRole = account.role;
        if (isMe) {
            if (userRole.equals("moderator")) {
                // remove moderator
                menuItems.add(new ActionItem(0,
                        lostAccess,
                        R.drawable.ic_msg_tools_moderate,
                        R.string.msg_popup_moderate_cancel,
                        false));
            } else if (userRole.equals("hater")) {
                // unmute
                menuItems.add(new ActionItem(2,
                        lostAccess,
                        R.drawable.ic_msg_tools_ban,
                        R.string.msg_unmute,
                        false));
            } else if (!TextUtils.equals(lostAccess.id, account.id)) {
                // mod + mute
                menuItems.add(new ActionItem(0,
                        lostAccess,
                        R.drawable.ic_msg_tools_moderate,
                        R.string.msg_popup_moderate,
                        false));
                menuItems.add(new ActionItem(2,
                        lostAccess,
                        R.drawable.ic_msg_tools_ban,
                        R.string.msg_mute,
                        false));
            }
        } else if (accountRole.equals("moderator")) {
            // Moderators cannot act on the broadcaster. They can mute or unmute ordinary viewers,
            // and seeing another moderator gives them only the mention entry.
            if (!lostAccess.id.equals(broadcasterId)) {
                if (userRole.equals("hater")) {
                    menuItems.add(new ActionItem(2,
                            lostAccess,
                            R.drawable.ic_msg_tools_ban,
                            R.string.msg_unmute,
                            false));
                } else if (!userRole.equals("moderator")) {
                    menuItems.add(new ActionItem(2,
                            lostAccess,
                            R.drawable.ic_msg_tools_ban,
                            R.string.msg_mute,
                            false));
                }

            }
        }
        // Mention is appended last on every path, so each built menu has at least one entry.
        menuItems.add(new ActionItem(1,
                lostAccess,
                R.drawable.ic_msg_tools_at,
                R.string.msg_popup_at,
                false));
        // Refreshes the list after the rebuild.
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces any existing entries with the mention entry alone.
     */
    private void buildAtOnlyMenu(User lostAccess) {
        menuItems.clear();
        menuItems.add(new ActionItem(1, lostAccess,
                R.drawable.ic_msg_tools_at, R.string.msg_popup_at, false));
        adapter.notifyDataSetChanged();
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        this.listener = listener;
    }

    /**
     * Action codes are read by onItemClick and by MenuAdapter, which colours code 2 red. Every
     * item built here is created with disabled set to false.
     */
    private class ActionItem {
        // 0 = toggle moderator, 1 = mention, 2 = mute / unmute
        public int action;
        public User user;
        public int iconRes;
        public int titleRes;
        public boolean disabled;

        public ActionItem(int action, User user, int iconRes, int titleRes, boolean disabled) {
            this.action = action;
            this.user = user;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.disabled = disabled;
        }
    }

    /**
     * Reads the outer menuItems directly. getItemId returns the action code, which getView uses to
     * colour mute and unmute entries red; onItemClick indexes menuItems itself instead of calling
     * getItem.
     */
    public class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return menuItems.get(position).action;
        }

        /**
         * Recycles rows through ViewHolder tags and resets visibility, colour, icon and title on
         * every bind, so a recycled row keeps nothing from the item it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.bottom_list_item, parent, false);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.list_title);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.list_progress_bar);
                viewHolder.hintView = convertView.findViewById(android.R.id.hint);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (menuItems.get(position).disabled) {
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (getItemId(position) == 2) {
                viewHolder.titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.shou_red));
            } else {
                viewHolder.titleView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            }
            viewHolder.imageView.setImageResource(menuItems.get(position).iconRes);
            viewHolder.titleView.setText(menuItems.get(position).titleRes);
            return convertView;
        }
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public ProgressBar progressBar;
        public View hintView;
    }


}
