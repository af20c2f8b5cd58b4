/*
 * Shows the moderators of one account and lets the viewer remove or restore each one's moderator
 * role. start puts the account id in the "userId" extra, and the fragment reads it in onCreate and
 * loads userApi.moderators(userId), repeating the load on retry. Row state comes from two sets of
 * User objects: those with a request in flight, and those whose role was removed in this screen. A
 * click creates or deletes the role depending on the current label, and the response updates the
 * sets and then either the bound row or, after recycling, the whole list.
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
 * Moderator list
 */

public class ModeratorListActivity extends SingleFragmentActivity {

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, ModeratorListActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_moderatorlist_title));
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        return new ModeratorListFragment();
    }

    public static class ModeratorListFragment extends BaseListFragment<User> {

        private Context context;

        private UserAPI userApi;

        private RoleAPI roleApi;

        private String userId;

        /**
         * Users with a role request in flight, held as the User objects from the list; their rows
         * stay disabled with progress showing.
         */
        private final Set<User> pending = new HashSet<>();

        /**
         * Users whose latest response showed a role other than "moderator"; their rows offer to
         * restore the role.
         */
        private final Set<User> removed = new HashSet<>();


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

            setEmptyIcon(R.drawable.ic_no_moderatorlist);
            setEmptyText(R.string.activity_no_moderatorlist);
            setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideError();
                    loadData(userApi.moderators(userId));
                }
            });
            // Initial load once the view exists; the retry listener repeats it after hiding the
            // error.
            loadData(userApi.moderators(userId));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses the ban list row layout, so the moderator label and button live under the
                // view ids named for bans.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ban_list_item, parent, false);
            }

            final SimpleDraweeView icon = (SimpleDraweeView) findView(convertView, R.id.ban_icon);
            final TextView userName = (TextView) findView(convertView, R.id.user_name);
            final TextView displayName = (TextView) findView(convertView, R.id.display_name);

            final View moderatorLayout = findView(convertView, R.id.is_ban_layout);
            final ProgressBar progress = (ProgressBar) findView(convertView, R.id.progress);
            final TextView moderatorText = (TextView) findView(convertView, R.id.is_ban_text);

            final User user = getItem(position);
            userName.setText(user.username);
            displayName.setText(user.display_name);

            // Every listed user starts as a moderator, so the row offers removal until the role is
            // removed. Each bind sets the label and request state afresh from this user's state, so a
            // recycled row does not keep the previous user's label or progress.
            moderatorText.setTag(user);
            boolean busy = pending.contains(user);
            moderatorLayout.setEnabled(!busy);
            progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            moderatorText.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            moderatorText.setText(removed.contains(user) ? R.string.activity_moderator_msg_moderator
                    : R.string.activity_moderator_msg_unmoderator);

            // set the listener for moderator item
            moderatorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own label and progress views are passed, so toggleModerator can
                    // update them without a full rebind.
                    toggleModerator(v, moderatorText, progress, user);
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

        private void toggleModerator(final View view, final TextView text, final ProgressBar progress, final User user) {
            // The user is marked pending before sending, so a rebind while waiting still shows the
            // row as busy.
            pending.add(user);
            view.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);

            Consumer<User> onNext = new Consumer<User>() {
                @Override
                public void accept(User value) throws Exception {
                    pending.remove(user);
                    if (TextUtils.equals(value.role, "moderator")) {
                        removed.remove(user);
                    } else {
                        removed.add(user);
                    }
                    // The tag holds the user last bound to this label. Any other value means the
                    // row now shows someone else, so only the sets change and notifyDataChanged
                    // rebinds the list.
                    if (text.getTag() == user) {
                        onUserUpdated(value);
                    } else {
                        notifyDataChanged();
                    }
                }

                // The parameter shadows the captured user and is the server's response. Role
                // "moderator" keeps the remove offer; any other role offers to restore it.
                public void onUserUpdated(User user) {
                    view.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.VISIBLE);
                    if (TextUtils.equals(user.role, "moderator")) {
                        text.setText(R.string.activity_moderator_msg_unmoderator);
                    } else {
                        text.setText(R.string.activity_moderator_msg_moderator);
                    }
                }
            };
            Consumer<Throwable> onError = new Consumer<Throwable>() {
                @Override
                public void accept(Throwable value) throws Exception {
                    // On failure the removed set is left unchanged, so the label stays as before
                    // and the row only leaves its busy state.
                    pending.remove(user);
                    if (text.getTag() != user) {
                        notifyDataChanged();
                        return;
                    }
                    view.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.VISIBLE);
                }
            };

            // The label picks the request. For example, a freshly loaded moderator shows
            // activity_moderator_msg_unmoderator, so the first click deletes the role; a reply
            // with another role adds the user to removed and flips the label, so the next click
            // creates the "moderator" role again. Both requests are unsubscribed when the fragment
            // lifecycle ends.
            if (getString(R.string.activity_moderator_msg_moderator).equals(text.getText().toString())) {
                // moderator
                roleApi.create(userId, new Role("moderator", user.id))
                        .compose(bindToLifecycle())
                        .subscribe(onNext, onError);
            } else {
                // unmoderator
                roleApi.delete(userId, user.id)
                        .compose(bindToLifecycle())
                        .subscribe(onNext, onError);
            }
        }
    }

}
