/*
 * Shows the users holding the "hater" role on one account and lets the viewer mute or unmute each
 * of them. start passes the account id as the "userId" extra, and the fragment reads it in
 * onCreate and loads userApi.haters(userId) through BaseListFragment, doing so again on retry.
 * Each row's label and busy state come from two id sets: ids with a request in flight, and ids
 * unmuted in this screen. A click sends a role create or delete chosen by the current label, and
 * the response updates the sets and then either the row itself or, if the row was recycled
 * meanwhile, the whole list.
 */
package tv.shou.android.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.functions.Consumer;

import java.util.HashSet;
import java.util.Set;

import tv.shou.android.R;
import tv.shou.android.api.RoleAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Role;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.ui.profile.ProfileActivity;

/**
 * Ban list
 */

public class BanListActivity extends SingleFragmentActivity {

    /**
     * The title goes in EXTRA_TITLE and the account whose list is shown goes in "userId", the key
     * BanListFragment reads back.
     */
    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, BanListActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_banlist_title));
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        return new BanListFragment();
    }

    public static class BanListFragment extends BaseListFragment<User> {

        private Context context;

        private UserAPI userApi;

        private RoleAPI roleApi;

        private String userId;

        /**
         * Ids whose latest response showed a role other than "hater"; any id missing here is shown
         * as muted.
         */
        private final Set<Object> unmutedIds = new HashSet<Object>();

        /**
         * Ids with a create or delete request in flight; their rows stay disabled with progress
         * showing until onNext or onError removes them.
         */
        private final Set<Object> pending = new HashSet<Object>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getContext();
            userApi = new UserAPI();
            roleApi = new RoleAPI();
            userId = getActivity().getIntent().getStringExtra("userId");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            setEmptyIcon(R.drawable.ic_no_banlist);
            setEmptyText(R.string.activity_no_banlist);
            setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideError();
                    loadData(userApi.haters(userId));
                }
            });
            // Loads the list once the view exists; the retry listener repeats the same call after
            // hiding the error.
            loadData(userApi.haters(userId));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ban_list_item, parent, false);
            }

            final SimpleDraweeView icon = (SimpleDraweeView) findView(convertView, R.id.ban_icon);
            final TextView userName = (TextView) findView(convertView, R.id.user_name);
            final TextView displayName = (TextView) findView(convertView, R.id.display_name);

            final View banLayout = findView(convertView, R.id.is_ban_layout);
            final ProgressBar progress = (ProgressBar) findView(convertView, R.id.progress);
            final TextView banText = (TextView) findView(convertView, R.id.is_ban_text);

            final User user = getItem(position);
            userName.setText(user.username);
            displayName.setText(user.display_name);

            // Every listed user starts as muted, so the row offers unmute unless the user was
            // unmuted here. Each bind sets the label and request state afresh, so a recycled row
            // does not keep the previous user's label or progress.
            banText.setTag(user);
            boolean busy = pending.contains(user.id);
            banLayout.setEnabled(!busy);
            progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            banText.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            banText.setText(unmutedIds.contains(user.id) ? R.string.msg_mute : R.string.msg_unmute);

            // set the listener for ban item
            banLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own label and progress views are passed, so toggleBan can update
                    // them without a full rebind.
                    toggleBan(v, banText, progress, user);
                }
            });

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(context, user.id);
                }
            });
            icon.setImageURI(user.avatar.small_url);
            return convertView;
        }

        private void toggleBan(final View view, final TextView text, final ProgressBar progress, final User user) {
            // The id is marked pending before the request, so a rebind during the wait still shows
            // the row as busy.
            pending.add(user.id);
            view.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);

            Consumer<User> onNext = new Consumer<User>() {
                @Override
                public void accept(User value) throws Exception {
                    pending.remove(user.id);
                    if (TextUtils.equals(value.role, "hater")) {
                        unmutedIds.remove(user.id);
                    } else {
                        unmutedIds.add(user.id);
                    }
                    // getView sets the label's tag to the user it binds. If the tag now holds
                    // another user, the row was recycled, so only the sets change and
                    // notifyDataChanged redraws the list instead of touching views that show
                    // someone else.
                    if (text.getTag() == user) {
                        onUserUpdated(value);
                    } else {
                        notifyDataChanged();
                    }
                }

                // The label follows the server's answer: role "hater" means still muted, so the
                // row offers unmute; any other role offers mute.
                public void onUserUpdated(User user) {
                    view.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.VISIBLE);
                    if (TextUtils.equals(user.role, "hater")) {
                        text.setText(R.string.msg_unmute);
                    } else {
                        text.setText(R.string.msg_mute);
                    }
                }
            };
            Consumer<Throwable> onError = new Consumer<Throwable>() {
                @Override
                public void accept(Throwable value) throws Exception {
                    pending.remove(user.id);
                    // On failure unmutedIds is left unchanged, so the label stays as it was and
                    // only the busy state is cleared.
                    if (text.getTag() != user) {
                        notifyDataChanged();
                        return;
                    }
                    view.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.VISIBLE);
                }
            };

            // The request is chosen from the label. For example, a freshly loaded hater shows
            // msg_unmute, so the first click deletes the role; a reply with another role adds the
            // id to unmutedIds and flips the label to msg_mute, so the next click creates the
            // "hater" role again. Both requests are bound to the fragment lifecycle, so they are
            // unsubscribed when it ends.
            if (getString(R.string.msg_mute).equals(text.getText().toString())) {
                // mute
                roleApi.create(userId, new Role("hater", user.id))
                        .compose(bindToLifecycle())
                        .subscribe(onNext, onError);
            } else {
                // unmute
                roleApi.delete(userId, user.id)
                        .compose(bindToLifecycle())
                        .subscribe(onNext, onError);
            }
        }
    }

}
