/*
 * Lists the users returned by userApi.haters for the broadcaster id passed in the intent, and lets
 * the viewer unban or re-ban each row in place. start packs the title and id into the intent,
 * onCreate reads the id back, and onViewCreated and the retry button fetch the list. Each row's
 * label and the two id sets decide what toggleBan sends and how the row is drawn. The request
 * callback updates those sets, then either redraws the row it still owns or refreshes the whole
 * list.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.api.RoleAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Role;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import e.e_2;
import e.f_2;

import java.util.HashSet;
import java.util.Set;

import tv.shou.android.R;

public class BanListActivity extends SingleFragmentActivity {

    /**
     * The id is stored under the "userId" extra, which BanListFragment.onCreate reads back as the
     * broadcaster whose ban list is shown.
     */
    public static void start(Context context, String broadcasterId) {
        Intent intent = new Intent(context, BanListActivity.class);

        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_banlist_title));
        intent.putExtra("userId", broadcasterId);
        context.startActivity(intent);
    }


    @Override
    protected Fragment createFragment() {
        return new BanListFragment();
    }

    /**
     * Rows are drawn from the fetched User list plus the unbannedIds and pending sets, so a
     * recycled row view always shows the state of the user now bound to it.
     */
    public static class BanListFragment extends BaseListFragment<User> {
        private Context context;
        private UserAPI userApi;
        private RoleAPI roleApi;
        private String userId;

        /**
         * Holds only the most recent toggle request, because each toggleBan overwrites it. It
         * starts non-null so that onDestroyView can call b() on it even when no toggle ever ran.
         */
        private f_2 subscription = e.h.d_2.a();

        /** Ids of listed users that have been unbanned from this screen. */
        private final Set<Object> unbannedIds = new HashSet<>();

        /** Ids of listed users with a ban toggle request still running. */
        private final Set<Object> pending = new HashSet<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            context = getContext();
            userApi = new UserAPI(context);
            roleApi = new RoleAPI(context);
            // The same id is used to fetch the haters list and as the channel owner in every role
            // create or delete that toggleBan sends.
            userId = getActivity().getIntent().getStringExtra("userId");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            setEmptyImage(R.drawable.ic_no_banlist);
            setEmptyText(R.string.activity_no_banlist);
            setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The error view is hidden before the list is fetched again, so a retry that
                    // succeeds does not leave the error showing.
                    setErrorViewHide();
                    fetchList(userApi.haters(userId));
                }
            });
            fetchList(userApi.haters(userId));
        }

        /**
         * The label's tag is set to the row's user id so that a later callback can tell whether
         * this view still belongs to that user.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ban_list_item, parent, false);
            }
            ImageView banIcon = (ImageView) findAdapterViewById(convertView, R.id.ban_icon);
            TextView userName = (TextView) findAdapterViewById(convertView, R.id.user_name);
            TextView displayName = (TextView) findAdapterViewById(convertView, R.id.display_name);
            final View banLayout = findAdapterViewById(convertView, R.id.is_ban_layout);

            final ProgressBar progress = (ProgressBar) findAdapterViewById(convertView, R.id.progress);
            final TextView banText = (TextView) findAdapterViewById(convertView, R.id.is_ban_text);

            final User user = getItem(position);

            userName.setText(user.username);
            displayName.setText(user.display_name);

            // Rows start with the unban label because every listed user is a hater, unless
            // the user was unbanned here since. A recycled row also takes this user's request state.
            // toggleBan decides what to send by reading this label, so the two must stay in step.
            banText.setTag(user.id);
            boolean busy = pending.contains(user.id);
            banLayout.setEnabled(!busy);
            progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            banText.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            banText.setText(unbannedIds.contains(user.id) ? R.string.msg_ban_user : R.string.msg_unban_user);
            // The listener captures this row's views and user, so toggleBan updates exactly the
            // widgets that were tapped.
            banLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBan(v, banText, progress, user);
                }
            });
            // Tapping the avatar opens that user's profile instead of toggling the ban.
            banIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(context, user.id);
                }
            });

            Picasso.with(getActivity()).load(user.avatar.small_url)
                    .placeholder(R.drawable.person_image_empty)
                    .into(banIcon);

            return convertView;
        }

        /**
         * Marks the user pending and swaps the label for a spinner at once, then sends a ban or an
         * unban depending on the label text. For example, a row for user 42 that shows the unban
         * label sends roleApi.delete. If the reply's role is not "hater", 42 goes into unbannedIds
         * and the label turns into the ban label.
         */
        private void toggleBan(final View view, final TextView label, final ProgressBar progress, final User user) {
            // The user is recorded in pending before the request starts, so if the row is redrawn
            // or recycled meanwhile, getView still shows it busy and disabled.
            pending.add(user.id);
            view.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            label.setVisibility(View.INVISIBLE);

            e_2<User> banCallback = new e_2<User>() {
                @Override
                public void a(User model) {
                    pending.remove(user.id);
                    if (TextUtils.equals(model.role, "hater")) {
                        unbannedIds.remove(user.id);
                    } else {
                        unbannedIds.add(user.id);
                    }
                    // If the row view has since been recycled for another user, its widgets must
                    // not be touched. Refreshing the list instead redraws the original user's row
                    // from the updated sets.
                    if (!user.id.equals(label.getTag())) {
                        notifyDataSetChanged();
                        return;
                    }
                    view.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.VISIBLE);

                    if (TextUtils.equals(model.role, "hater")) {
                        label.setText(R.string.msg_unban_user);
                    } else {
                        label.setText(R.string.msg_ban_user);
                    }
                }

                @Override
                public void a(Throwable error) {
                    pending.remove(user.id);
                    if (!user.id.equals(label.getTag())) {
                        notifyDataSetChanged();
                        return;
                    }
                    view.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.VISIBLE);
                }

                @Override
                public void a() {
                }
            };
            // The label text tells whether the user is currently banned
            if (getString(R.string.msg_ban_user).equals(label.getText().toString())) {
                // Each request is started through e.a.a.a_2.a with this fragment, and its result
                // goes to banCallback.
                subscription = e.a.a.a_2.a(this, roleApi.create(userId, new Role("hater", user.id)))
                        .b(banCallback);
            } else {
                subscription = e.a.a.a_2.a(this, roleApi.delete(userId, user.id))
                        .b(banCallback);
            }
        }

        @Override
        public void onDestroyView() {
            // pending is emptied so that a view built later starts with every row enabled.
            // unbannedIds is kept, so unbans made earlier stay visible after the view is rebuilt.
            subscription.b();
            pending.clear();
            super.onDestroyView();
        }
    }
}
