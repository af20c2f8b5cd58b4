/*
 * Lists the moderators of the user whose id arrives in the launching intent, and lets each row
 * remove or grant that person's moderator role again. The activity hosts one list fragment, which
 * fetches the list once its view exists and again on retry. Each row's button sends a create or
 * delete role request, chosen from the button's current label. The fragment keeps per-user results
 * in two id sets so that recycled rows redraw correctly. Request callbacks compare the button's
 * tag with the user id before touching any view, because by then the row may show someone else.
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

import java.util.HashSet;
import java.util.Set;

import e.e_2;
import e.f_2;
import e.a.a.a_2;
import e.h.d_2;

import tv.shou.android.R;

public class ModeratorListActivity extends SingleFragmentActivity {

    /**
     * The extra key "userId" must match what the fragment reads in onCreate; the title extra
     * carries the screen title string.
     */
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
        /**
         * Replaced on every toggle, so it refers only to the most recent request when
         * onDestroyView calls b on it.
         */
        private f_2 disposable = d_2.a();
        // Ids of users whose moderator role was removed here, and of users with a request pending.
        private final Set<String> unmoderated = new HashSet<>();
        private final Set<String> pending = new HashSet<>();
        private UserAPI userApi;
        private RoleAPI roleApi;
        private String userId;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getContext();
            userApi = new UserAPI(context);
            roleApi = new RoleAPI(context);
            // The owner whose moderators are listed; the same id is passed as the owner in the
            // role create and delete calls.
            userId = getActivity().getIntent().getStringExtra("userId");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setEmptyImage(R.drawable.ic_no_moderatorlist);
            setEmptyText(R.string.activity_no_moderatorlist);
            // Retry hides the error view and repeats the same moderators request as the first load
            // below.
            setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setErrorViewHide();
                    fetchList(userApi.moderators(userId));
                }
            });
            fetchList(userApi.moderators(userId));
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled, so the code below sets every view state rather than relying on
            // the inflated defaults.
            if (null == view) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ban_list_item, viewGroup, false);
            }
            final ImageView avatarView = findAdapterViewById(view, R.id.ban_icon);
            final TextView usernameView = findAdapterViewById(view, R.id.user_name);
            final TextView displayNameView = findAdapterViewById(view, R.id.display_name);
            final View btnView = findAdapterViewById(view, R.id.is_ban_layout);
            final ProgressBar progressBar = findAdapterViewById(view, R.id.progress);
            final TextView isBanText = findAdapterViewById(view, R.id.is_ban_text);
            final User user = getItem(i);
            usernameView.setText(user.username);
            displayNameView.setText(user.display_name);

            // Every row is rebuilt from the stored state for its user. This also resets a recycled
            // row whose label was flipped by an earlier toggle.
            btnView.setTag(user.id);
            // A user with a request in flight keeps a disabled button and a visible spinner even
            // after the row is recycled and rebound.
            boolean busy = pending.contains(user.id);
            btnView.setEnabled(!busy);
            progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            isBanText.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            // Example: a listed moderator is not in unmoderated, so the row shows the unmoderator
            // label; after a delete returns a non-moderator role, the id is added and the row
            // shows the moderator label on its next bind.
            isBanText.setText(unmoderated.contains(user.id)
                    ? R.string.activity_moderator_msg_moderator
                    : R.string.activity_moderator_msg_unmoderator);
            // Bind actions on is_ban_button to toggle the user's moderator role
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleModerator(view, isBanText, progressBar, user);
                }
            });
            // Bind actions on avatar to go user profile
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileActivity.start(context, user.id);
                }
            });

            // The user's avatar must be non-null here; the placeholder shows until the small image
            // loads.
            Picasso.with(getActivity())
                    .load(user.avatar.small_url)
                    .placeholder(R.drawable.person_image_empty)
                    .into(avatarView);
            return view;
        }

        /**
         * Marks the user pending and swaps the label for the spinner before sending, so a rebind
         * during the request draws the same busy state.
         */
        private void toggleModerator(final View view, final TextView textView, final ProgressBar progressBar, final User user) {
            pending.add(user.id);
            view.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);

            e_2<User> callback = new e_2<User>() {
                @Override
                public void a() {

                }

                @Override
                public void a(Throwable throwable) {
                    // On failure the stored state is left as it was, so only the pending mark is
                    // cleared and the button restored.
                    pending.remove(user.id);
                    if (!user.id.equals(view.getTag())) {
                        notifyDataSetChanged();
                        return;
                    }
                    view.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }

                @Override
                public void a(User u) {
                    // The returned user's role decides the stored state: "moderator" means the
                    // role exists now, anything else means it is gone.
                    pending.remove(user.id);
                    if (TextUtils.equals(u.role, "moderator"))
                        unmoderated.remove(user.id);
                    else
                        unmoderated.add(user.id);
                    // The row now shows another user, so its views are left alone and a full
                    // rebind draws this user's row from the sets wherever it appears.
                    if (!user.id.equals(view.getTag())) {
                        notifyDataSetChanged();
                        return;
                    }
                    view.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    // The label offers the opposite of the returned role, matching what getView
                    // derives from unmoderated.
                    if (TextUtils.equals(u.role, "moderator"))
                        textView.setText(R.string.activity_moderator_msg_unmoderator);
                    else
                        textView.setText(R.string.activity_moderator_msg_moderator);
                }
            };

            // The visible label mirrors the stored state of this user. Showing the moderator
            // text means a create request; anything else means a delete. If the two strings ever
            // became equal, every click would create.
            if (getString(R.string.activity_moderator_msg_moderator).equals(textView.getText().toString())) {
                // Grants the moderator role to this row's user under the listed owner.
                disposable = a_2
                        .a(this, roleApi.create(userId, new Role("moderator", user.id)))
                        .b(callback);
            } else {
                disposable = a_2
                        .a(this, roleApi.delete(userId, user.id))
                        .b(callback);
            }
        }

        @Override
        public void onDestroyView() {
            // Clearing pending keeps a later view of this fragment from showing rows as busy.
            disposable.b();
            pending.clear();
            super.onDestroyView();
        }
    }
}
