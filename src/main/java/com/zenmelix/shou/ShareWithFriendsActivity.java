/*
 * Shows the user's friends in a filterable, checkable list and returns the chosen friend ids to
 * the fragment that started it. Ids passed in under "data" seed selectedIds in onCreate and,
 * through fetchList, mark the matching fetched users as checked. Row taps and the select-all
 * control keep each user's isChecked flag and selectedIds in step. Select-all is recomputed after
 * data changes or filtering, and refreshPrivateButton shows the count. The confirm button returns
 * selectedIds as RESULT_OK under "data", and a search box filters on username and display name.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import e.a_2;
import e.c.c_2;
import e.f_2;
import e.h.d_2;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;

public class ShareWithFriendsActivity extends SingleFragmentActivity {

    /**
     * The title extra sets the screen title, "data" carries already chosen ids and is omitted for
     * null, and request code 1 routes the result to the caller's onActivityResult.
     */
    public static void start(final Fragment fragment, ArrayList<String> ids) {
        Intent intent = new Intent(fragment.getContext(), ShareWithFriendsActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, fragment.getString(R.string.activity_share_with_friends_title));
        if (ids != null) {
            intent.putStringArrayListExtra("data", ids);
        }
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    protected Fragment createFragment() {
        return new ShareFriendsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false without calling super leaves the item unhandled here, so it is passed on
        // to the fragment, whose onOptionsItemSelected finishes on home.
        return false;
    }


    public static class ShareFriendsFragment extends BaseListFragment<User> implements View.OnClickListener,
            AdapterView.OnItemClickListener {

        private View contentView;
        private Context context;
        private SearchView searchView;
        private UserAPI userApi;
        private CheckedTextView selectAllCheck;
        private View privateSettingBtn;
        private TextView privateSettingText;
        private LinearLayout topPanel;
        private f_2 subscriptions = d_2.a();

        /**
         * The ids returned to the caller; they must match the isChecked flags of the listed users,
         * because onItemClick and setAllChecked decide from the old flag whether to add or remove.
         */
        private ArrayList<String> selectedIds = new ArrayList<>();

        /**
         * Of the two callbacks, a returns false and b filters the list on each query string it
         * receives, with filterListener refreshing select-all afterward.
         */
        private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean a(String query) {
                return false;
            }

            @Override
            public boolean b(String query) {
                filter(query, filterListener);
                return true;
            }
        };

        private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides topPanel while the search field has focus and shows it again when focus
                // leaves.
                if (hasFocus) {
                    topPanel.setVisibility(View.GONE);
                } else {
                    topPanel.setVisibility(View.VISIBLE);
                }
            }
        };

        private Filter.FilterListener filterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // Recomputes select-all once filtering completes, since its state is checked
                // against the listed items.
                refreshSelectAll();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getContext();
            userApi = new UserAPI(context);
            setHasOptionsMenu(true);
            // Seeds the selection with the caller's ids; fetchList reads the same extra again to
            // mark the fetched users.
            ArrayList<String> ids = getActivity().getIntent().getStringArrayListExtra("data");
            if (ids != null) {
                selectedIds.addAll(ids);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView = inflater.inflate(R.layout.fragment_share_with_friends_list, container, false);
            return contentView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(Color.WHITE);
            // refreshPrivateButton below needs privateSettingText and privateSettingBtn, so these
            // lookups must come first.
            selectAllCheck = (CheckedTextView) contentView.findViewById(R.id.broadcast_all_checked);
            privateSettingBtn = contentView.findViewById(R.id.private_setting_btn);
            privateSettingText = (TextView) contentView.findViewById(R.id.private_setting_text);
            topPanel = (LinearLayout) contentView.findViewById(R.id.top_panel);

            selectAllCheck.setOnClickListener(this);
            privateSettingBtn.setOnClickListener(this);
            selectAllCheck.setChecked(false);

            getListView().setOnItemClickListener(this);

            // Runs before any data arrives, so the button first reflects the count of ids passed
            // in.
            refreshPrivateButton();

            setEmptyImage(R.drawable.ic_no_follower);
            setEmptyText(R.string.activity_private_broadcast_no_friends);
            // Filtering is on username and display_name; matchesFilter below decides what counts
            // as a match.
            enableFilter(true).setFilterFields(User.class, "username", "display_name");

            setRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry hides the error view and refetches the friends list through the same
                    // pre-checking fetchList.
                    setErrorViewHide();
                    fetchList(userApi.friends());
                }
            });
            fetchList(userApi.friends());
        }

        @Override
        public void fetchList(a_2<List<User>> source) {
            // Pre-check the friends that were already selected
            super.fetchList(source.b(new c_2<List<User>, List<User>>() {
                @Override
                public List<User> a(List<User> users) {
                    ArrayList<String> ids = getActivity().getIntent().getStringArrayListExtra("data");
                    if (ids != null) {
                        for (User user : users) {
                            if (ids.contains(user.id)) {
                                user.isChecked = true;
                            }
                        }
                    }
                    return users;
                }
            }));
        }

        @Override
        public boolean matchesFilter(Object filtered, CharSequence prefixString) {
            if (filtered instanceof User) {
                User user = (User) filtered;
                // && binds tighter than ||, so a user matches when a non-empty username or a
                // non-empty display name contains the query, ignoring case; for query "An",
                // username "dan" matches.
                return !TextUtils.isEmpty(user.username)
                        && user.username.toLowerCase().contains(prefixString.toString().toLowerCase())
                        || (!TextUtils.isEmpty(user.display_name)
                        && user.display_name.toLowerCase().contains(prefixString.toString().toLowerCase()));
            }
            // Items that are not User never match.
            return false;
        }


        @Override
        public void onDataSetChanged() {
            super.onDataSetChanged();
            // Select-all is recomputed each time the data set changes, such as after a fetch.
            refreshSelectAll();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new layout is inflated only when no old row is given, and every
            // field below is set again so nothing carries over from a reused row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_with_friends_list_item, parent, false);
            }

            ImageView banIcon = (ImageView) findAdapterViewById(convertView, R.id.ban_icon);
            TextView mUsername = (TextView) findAdapterViewById(convertView, R.id.user_name);
            TextView mDisplayName = (TextView) findAdapterViewById(convertView, R.id.display_name);
            CheckedTextView mChecked = (CheckedTextView) findAdapterViewById(convertView, R.id.checked);

            final User user = getItem(position);

            mUsername.setText(user.username);
            mDisplayName.setText(user.display_name);
            mChecked.setChecked(user.isChecked);
            mChecked.setEnabled(isEnabled(position));

            // The avatar opens that user's profile; taps on the row itself are handled by
            // onItemClick.
            banIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(context, user.id);
                }
            });

            // Picasso shows person_image_empty until the small avatar loads into banIcon.
            Picasso.with(getActivity())
                    .load(user.avatar.small_url)
                    .placeholder(R.drawable.person_image_empty)
                    .into(banIcon);
            return convertView;
        }

        @Override
        public void onDestroyView() {
            subscriptions.b();
            super.onDestroyView();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.search, menu);

            // The SearchView takes the searchable info of this activity, starts collapsed, and
            // gets the query and focus listeners defined above.
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconified(true);
            searchView.setOnQueryTextListener(queryListener);
            searchView.setOnQueryTextFocusChangeListener(focusListener);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().finish();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.broadcast_all_checked:
                    // Toggles select-all, applies the new state to every listed user, then updates
                    // the count on the button.
                    if (!selectAllCheck.isChecked()) {
                        selectAllCheck.setChecked(true);
                        setAllChecked(true);
                    } else {
                        selectAllCheck.setChecked(false);
                        setAllChecked(false);
                    }
                    refreshPrivateButton();
                    break;
                case R.id.private_setting_btn:
                    // With nothing selected the button does nothing; otherwise the selected ids go
                    // back under "data" with RESULT_OK, which the share screen forwards with type
                    // 2.
                    if (selectedIds.size() != 0) {
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("data", selectedIds);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = getItem(position);
            // The selection is updated from the old flag before it is flipped: a checked user is
            // removed and an unchecked one is added; the button, select-all and rows are then
            // refreshed.
            if (user.isChecked) {
                selectedIds.remove(user.id);
            } else {
                selectedIds.add(user.id);
            }
            user.isChecked = !user.isChecked;
            refreshPrivateButton();
            refreshSelectAll();
            notifyDataSetChanged();
        }

        public void setAllChecked(boolean isChecked) {
            // Only users whose flag differs are changed, so an already selected user is not added
            // twice and an unselected one is not removed; it covers the getCount items currently
            // listed.
            for (int index = 0; index < getCount(); index++) {
                User user = getItem(index);
                if (user.isChecked != isChecked) {
                    user.isChecked = isChecked;
                    if (isChecked) {
                        selectedIds.add(user.id);
                    } else {
                        selectedIds.remove(user.id);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Checked only when at least one id is selected, the list is non-empty and every listed
         * user's id occurs in the selection.
         */
        public void refreshSelectAll() {
            String selectedUsers = TextUtils.join(",", selectedIds);
            if (TextUtils.isEmpty(selectedUsers)) {
                selectAllCheck.setChecked(false);
            } else {
                if (getCount() != 0) {
                    // With selected ids a and b and listed users a, b, c, the loop stops at c and
                    // leaves select-all unchecked; with listed users a and b only, it ends
                    // checked.
                    for (int i = 0; i < getCount(); i++) {
                        if (!selectedIds.contains(getItem(i).id)) {
                            selectAllCheck.setChecked(false);
                            return;
                        }
                    }
                    selectAllCheck.setChecked(true);
                } else {
                    selectAllCheck.setChecked(false);
                }
            }
        }

        public void refreshPrivateButton() {
            // This first text is always replaced by one of the branches below.
            privateSettingText.setText(getString(R.string.activity_private_broadcast_make_private_button, selectedIds.size()));
            // For three selected ids, the label is the button string formatted with 3 on the
            // selector background; with none, the null-state background is used.
            if (selectedIds.size() == 0) {
                privateSettingBtn.setBackgroundResource(R.drawable.bg_fragment_live_normal_null);
                // Without a selection, cut the trailing count part off the label
                String content = getString(R.string.activity_private_broadcast_make_private_button, "");
                privateSettingText.setText(content.substring(0, content.length() - 2));
            } else {
                privateSettingBtn.setBackgroundResource(R.drawable.bg_fragment_live_selector);
                privateSettingText.setText(getString(R.string.activity_private_broadcast_make_private_button, selectedIds.size()));
            }
        }

    }
}
