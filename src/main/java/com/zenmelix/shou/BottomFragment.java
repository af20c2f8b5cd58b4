/*
 * Shows a bottom-anchored dialog about one chat user, opened either from a chat message or from a
 * user id, with a profile header and a list of moderation actions for one broadcaster's channel.
 * onCreate reads the arguments and adds placeholder actions. onCreateView binds the views and
 * starts loadUser, which fetches the viewer's and the target's roles together, fills the header
 * and badge, and rebuilds the actions through buildActions. Tapping an action runs
 * toggleModerator, toggleBan or the parent MsgListFragment's showAtText. The role requests show a
 * progress dialog that errorCallback dismisses on failure, and the sheet closes on success.
 */
package com.zenmelix.shou;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenmelix.shou.api.RoleAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Role;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.msg.MsgListFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import e.f_2;
import e.c.b_2;
import e.c.d_2;

import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;
import io.vec.util.widget.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class BottomFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * These fields are filled by ButterKnife.bind in onCreateView through
     * BottomFragment$$ViewBinder, so they are only usable while the view exists.
     */
    @Bind(tv.shou.android.R.id.loading)             View mLoading;
    @Bind(tv.shou.android.R.id.avatar)              ImageView mAvatarView;
    @Bind(tv.shou.android.R.id.username)            TextView mUserNameView;
    @Bind(tv.shou.android.R.id.display_name)        TextView mDisplayNameView;
    @Bind(tv.shou.android.R.id.biography)           TextView mBiographyView;
    @Bind(tv.shou.android.R.id.profile_follow_btn)  FollowButton mFollowButton;

    @Bind(android.R.id.list) ListView mListView;

    /**
     * msg is set when the sheet is opened from a chat message, and userId when it is opened by id;
     * getTargetUserId picks between them.
     */
    private Msg msg;
    private String broadcasterId, userId;

    private UserAPI userApi;
    private RoleAPI roleApi;
    private Context context;

    private ActionAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Each subscription stays null until its request starts, which is why onDestroy checks each
     * one for null before calling b().
     */
    private f_2 moderatorSubscription, banSubscription, loadSubscription;
    /**
     * Both users are assigned only inside loadUser's combining function, so they are null until
     * both role lookups have succeeded.
     */
    private User targetUser, myUser;
    /**
     * Created on first use and shared by both toggles: any successful role change simply closes
     * the sheet.
     */
    private b_2<User> userCallback;

    /**
     * True when the viewer may manage the target as the channel owner. When the sheet is opened by
     * user id it is always true.
     */
    private boolean isBroadcaster;
    /**
     * The list position of an item is also its index here. ActionAdapter and onItemClick both read
     * from this list.
     */
    private List<ActionItem> actions = new ArrayList<ActionItem>();

    /**
     * Dismisses the progress dialog that showProgress opened just before each role request. The
     * sheet stays open, so the user can try again.
     */
    private b_2<Throwable> errorCallback = new b_2<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            progressDialog.dismiss();
        }
    };

    /**
     * Opened from a chat message: the header can be filled from the message before the user loads,
     * and the "at" action becomes available.
     */
    public static BottomFragment newInstance(Msg msg, String broadcasterId) {
        BottomFragment fragment = new BottomFragment();

        Bundle args = new Bundle();
        args.putParcelable("msg", msg);
        args.putString("broadcasterId", broadcasterId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opened by user id with no message: the header waits for loadUser, and the actions are
     * limited to moderating and banning.
     */
    public static BottomFragment newInstance(String userId, String broadcasterId) {
        BottomFragment fragment = new BottomFragment();

        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("broadcasterId", broadcasterId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On tablets the sheet is a fixed 480dp wide; on phones it spans the full width. On both,
        // its height wraps its content.
        if (DeviceUtil.isTablet(getContext())) {
            getDialog().getWindow().setLayout(
                    DimenUtils.dpToPx(getContext(), 480.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            getDialog().getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips the call when the fragment is already added, so repeated taps cannot add a second
        // copy.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    /**
     * Each call creates a new, non-cancelable dialog and replaces the stored reference, so the
     * user has to wait for the request's outcome.
     */
    private void showProgress(int stringId){//show progress dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(stringId));
        progressDialog.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        userApi = new UserAPI(context);
        roleApi = new RoleAPI(context);

        setStyle(DialogFragment.STYLE_NO_FRAME, tv.shou.android.R.style.Theme_Shou_BottomSheet);

        if (getArguments() != null) {
            msg = getArguments().getParcelable("msg");
            userId = getArguments().getString("userId");
            broadcasterId = getArguments().getString("broadcasterId");
        }

        // With a message, the viewer counts as broadcaster only on their own channel and only when
        // the message is not their own. For example, the broadcaster tapping their own message
        // gets false.
        if(msg != null){
            isBroadcaster = userApi.isMe(broadcasterId) && !userApi.isMe(msg.user_id);
        }else{
            isBroadcaster = true;
        }

        if(isBroadcaster){
            // A placeholder moderate item that starts in the loading state: it shows a spinner and
            // ignores taps until loadUser rebuilds the list or clears the flag on error.
            actions.add(new ActionItem(0, tv.shou.android.R.drawable.ic_msg_tools_moderate, tv.shou.android.R.string.msg_popup_moderate, true));
        }

        if(msg != null) {
            actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
        }


    }

    public String getTargetUserId(){
        // The message's author takes precedence over the userId argument whenever a message was
        // given.
        return msg == null ? userId : msg.user_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(tv.shou.android.R.layout.fragment_bottom, container, false);
        ButterKnife.bind(this, view);

        adapter = new ActionAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the dialog window to the bottom centre of the screen, which gives the
        // bottom-sheet placement.
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        window.setAttributes(wlp);

        if(msg != null) {
            // When opened from a message, the header is drawn from the message's own fields at
            // once; showUser redraws it only when there is no message.
            Picasso.with(context).load(msg.user_avatar_url).placeholder(tv.shou.android.R.drawable.person_image_empty).fit().into(mAvatarView);

            mUserNameView.setText(msg.user_name);
            if (!TextUtils.isEmpty(msg.user_display_name)) {
                mDisplayNameView.setText(msg.user_display_name);
                mDisplayNameView.setVisibility(View.VISIBLE);
            }
        }
        loadUser();

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed after starting the profile screen, so it is gone when
                // the user comes back.
                ProfileActivity.start(context, getTargetUserId());
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(banSubscription != null){
            banSubscription.b();
        }
        if(loadSubscription!=null){
            loadSubscription.b();
        }
        if(moderatorSubscription != null){
            moderatorSubscription.b();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A progress dialog left open by an unfinished request is closed together with the view.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items still loading ignore taps, which keeps the placeholder from acting before the
        // roles are known.
        if(actions.get(position).loading){
            return;
        }
        // Item types: 0 toggles moderator, 1 inserts an @-mention, 2 toggles the ban.
        switch(actions.get(position).type){
            case 0:
                toggleModerator();
                break;
            case 1:
               ((MsgListFragment)getParentFragment()).showAtText(msg);
                dismiss();
                break;
            case 2:
                toggleBan();
                break;
            default:
                break;
        }
    }

    /**
     * Type 2 items are only created by buildActions, which runs after targetUser has been
     * assigned, so targetUser's role is known here. A target whose role is "hater" is unbanned by
     * deleting the role; any other target is banned by creating one.
     */
    private void toggleBan(){
        showProgress(tv.shou.android.R.string.activity_screen_live_loading);

        if(userCallback==null){
            userCallback = new b_2<User>() {
                @Override
                public void call(User user) {
                    dismiss();
                }
            };
        }
        if(TextUtils.equals(targetUser.role, "hater")){
            banSubscription = e.a.a.a_2.a(this, roleApi.delete(broadcasterId, getTargetUserId()))
                    .a(userCallback, errorCallback);
        } else {
            banSubscription = e.a.a.a_2.a(this, roleApi.create(broadcasterId, new Role("hater", getTargetUserId())))
                    .a(userCallback, errorCallback);
        }
    }

    /**
     * Unlike toggleBan, this can run before the roles load, because onItemClick becomes possible
     * once the error handler clears the placeholder's loading flag.
     */
    private void toggleModerator(){
        e.a_2<User> req;
        if(userCallback==null) {
            userCallback = new b_2<User>() {
                @Override
                public void call(User user) {
                    dismiss();
                }
            };
        }
        // The progress message is chosen together with the request, so it matches the direction of
        // the change. Without a loaded target role, the placeholder's "moderate" label is followed.
        if(targetUser != null && TextUtils.equals(targetUser.role, "moderator")){
            showProgress(tv.shou.android.R.string.fragment_bottom_un_moderator_info);
            req =  roleApi.delete(broadcasterId, getTargetUserId());
        }else{
            showProgress(tv.shou.android.R.string.fragment_bottom_moderator_info);
            req =  roleApi.create(broadcasterId, new Role("moderator", getTargetUserId()));
        }
        moderatorSubscription = e.a.a.a_2.a(this, req)
                .a(userCallback, errorCallback);
    }

    private void showUser(User user){
        // Used only when the sheet was opened by user id, so the header shows the loaded user's
        // medium avatar and username.
        Picasso.with(context).load(user.avatar.medium_url).placeholder(tv.shou.android.R.drawable.person_image_empty).fit().into(mAvatarView);
        mUserNameView.setText(user.username);

        if (!TextUtils.isEmpty(user.display_name)) {
            mDisplayNameView.setText(user.display_name);
            mDisplayNameView.setVisibility(View.VISIBLE);
        }
    }

    // Loads the roles of the current account and of the target user in this broadcaster's channel
    private void loadUser(){
        // The two role lookups are combined by the d_2 function, which stores both users in fields
        // and passes only the target on to the success callback.
        loadSubscription = e.a.a.a_2.a(this,
                roleApi.show(broadcasterId, userApi.getAccount().id).a(roleApi.show(broadcasterId, getTargetUserId()),
                        new d_2<User, User, User>() {
                            @Override
                            public User a(User meUser, User targetUser) {
                                myUser = meUser;
                                BottomFragment.this.targetUser = targetUser;
                                return targetUser;
                            }
                        }))
                .a(new b_2<User>() {
                    @Override
                    public void call(final User user) {
                        // With a message, the header was already filled in onCreateView, so only
                        // the profile details and the badge are added here.
                        if(msg == null){
                            showUser(user);
                        }
                        bindProfile(user);

                        // The badge is chosen in this order: channel owner 0, then moderator 1,
                        // then verified 2, otherwise -1. For example, a verified moderator gets
                        // the moderator badge.
                        if(TextUtils.equals(broadcasterId,user.id)){
                            setRoleBadge(0);
                        }else {
                            if(TextUtils.equals(user.role, "moderator")){
                                setRoleBadge(1);
                            }else if(user.is_verified){
                                setRoleBadge(2);
                            }else{
                                setRoleBadge(-1);
                            }
                        }
                        // Replaces the placeholder items with the actions for the two real roles,
                        // then redraws the list.
                        buildActions(myUser.role, targetUser.role);
                        adapter.notifyDataSetChanged();
                    }
                }, new b_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // actions is never empty here, because onCreate always adds at least one
                        // item: with no message isBroadcaster is true. Clearing the flag turns the
                        // placeholder into a tappable item.
                        actions.get(0).loading = false;
                        adapter.notifyDataSetChanged();
                        mLoading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Types 0 to 2 pick the broadcaster, moderator or verified drawable, sized to a 16dp square.
     * Any other type, such as the -1 passed for ordinary users, leaves icon null before it goes to
     * the display name view.
     */
    private void setRoleBadge(int type){
        Drawable icon = null;
        int size = DimenUtils.dpToPx(getActivity(), 16.0F);
        switch (type){
            case 0:
                icon = ContextCompat.getDrawable(getActivity(),tv.shou.android.R.drawable.ic_broadcaster);
                icon.setBounds(0, 0, size, size);
                break;
            case 1:
                icon = ContextCompat.getDrawable(getActivity(),tv.shou.android.R.drawable.ic_moderator);
                icon.setBounds(0, 0, size, size);
                break;
            case 2:
                icon = ContextCompat.getDrawable(getActivity(),tv.shou.android.R.drawable.ic_verified);
                icon.setBounds(0, 0, size, size);
                break;
        }
        TextViewCompat.a(mDisplayNameView, null, null, icon, null);
    }

    private void bindProfile(User user){
        // The follow button is bound to the loaded user, so it works from fetched data rather than
        // from the message.
        mFollowButton.bind(user, userApi, getActivity());

        if (!TextUtils.isEmpty(user.display_name)) {
            mDisplayNameView.setText(user.display_name);
            mDisplayNameView.setVisibility(View.VISIBLE);
        }

        // Empty display names and biographies leave their views as they were. A long biography
        // scrolls inside its own view.
        if (!TextUtils.isEmpty(user.biography)) {
            mBiographyView.setText(user.biography);
            mBiographyView.setVisibility(View.VISIBLE);
            mBiographyView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        // Hiding the spinner here marks the profile as loaded; the error path in loadUser hides it
        // as well.
        mLoading.setVisibility(View.GONE);
    }

    // The offered actions depend on the viewer's and the target's roles
    private void buildActions(String myRole, String targetRole){
        // Clearing first drops the placeholder items from onCreate. For example, a broadcaster who
        // taps a message from a "hater" ends with the at and unban items. A moderator viewing
        // another moderator gets only the at item, because moderators cannot change each other's
        // roles.
        actions.clear();

        if(msg == null){
            if(targetRole.equals("moderator")){
                actions.add(new ActionItem(0, tv.shou.android.R.drawable.ic_msg_tools_moderate, tv.shou.android.R.string.msg_popup_moderate_cancel));
            }else if(targetRole.equals("hater")){
                actions.add(new ActionItem(2, tv.shou.android.R.drawable.ic_msg_tools_ban, tv.shou.android.R.string.msg_unban_user));
            }else{
                actions.add(new ActionItem(0, tv.shou.android.R.drawable.ic_msg_tools_moderate, tv.shou.android.R.string.msg_popup_moderate));
                actions.add(new ActionItem(2, tv.shou.android.R.drawable.ic_msg_tools_ban, tv.shou.android.R.string.msg_ban_user));
            }
        }else if(isBroadcaster){
            if(targetRole.equals("moderator")){
                actions.add(new ActionItem(0, tv.shou.android.R.drawable.ic_msg_tools_moderate, tv.shou.android.R.string.msg_popup_moderate_cancel));
                actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
            }else if(targetRole.equals("hater")){
                actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
                actions.add(new ActionItem(2, tv.shou.android.R.drawable.ic_msg_tools_ban, tv.shou.android.R.string.msg_unban_user));
            }else{
                actions.add(new ActionItem(0, tv.shou.android.R.drawable.ic_msg_tools_moderate, tv.shou.android.R.string.msg_popup_moderate));
                actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
                actions.add(new ActionItem(2, tv.shou.android.R.drawable.ic_msg_tools_ban, tv.shou.android.R.string.msg_ban_user));
            }
        }else if(myRole.equals("moderator")) {
            if(targetRole.equals("moderator")) {
                actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
            }else if(targetRole.equals("hater")){
                actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
                actions.add(new ActionItem(2, tv.shou.android.R.drawable.ic_msg_tools_ban, tv.shou.android.R.string.msg_unban_user));
            }else{
                actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
                actions.add(new ActionItem(2, tv.shou.android.R.drawable.ic_msg_tools_ban, tv.shou.android.R.string.msg_ban_user));
            }
        }else {
            actions.add(new ActionItem(1, tv.shou.android.R.drawable.ic_msg_tools_at, tv.shou.android.R.string.msg_popup_at));
        }
    }

    /**
     * One row of the action list. loading swaps the title for a spinner and makes onItemClick
     * ignore the row.
     */
    private class ActionItem{
        public int type;
        public boolean loading;
        public int iconRes;
        public int titleRes;

        public ActionItem(int type, int iconRes, int titleRes){
            this.type = type;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.loading = false;
        }

        public ActionItem(int type, int iconRes, int titleRes, boolean loading){
            this.type = type;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.loading = loading;
        }
    }

    /**
     * Draws the actions list directly; getItemId returns the action type, which getView uses to
     * choose the text colour.
     */
    public class ActionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return actions.get(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionViewHolder holder;
            // A new row inflates its layout and caches the views in a holder; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                holder = new ActionViewHolder();
                convertView = LayoutInflater.from(context).inflate(tv.shou.android.R.layout.bottom_list_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(tv.shou.android.R.id.list_image);
                holder.title = (TextView) convertView.findViewById(tv.shou.android.R.id.list_title);
                holder.progress = (ProgressBar) convertView.findViewById(tv.shou.android.R.id.list_progress_bar);
                holder.hint = convertView.findViewById(android.R.id.hint);
                convertView.setTag(holder);
            } else {
                holder = (ActionViewHolder) convertView.getTag();
            }

            if(actions.get(position).loading){
                holder.title.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
            }else{
                holder.title.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            }

            // Ban and unban items, type 2, are drawn in red; every other item is black.
            if(getItemId(position) == 2){
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), tv.shou.android.R.color.shou_red));
            }else{
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            }

            holder.icon.setImageResource(actions.get(position).iconRes);
            holder.title.setText(actions.get(position).titleRes);
            return convertView;
        }
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ActionViewHolder {
        public ImageView icon;
        public TextView title;
        public ProgressBar progress;
        public View hint;
    }
}
