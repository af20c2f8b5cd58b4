/*
 * Shows the user's friends as a checkable, searchable list and returns the ids the user picks.
 * launch passes the current ids; onCreate copies them into selectedIds, and loadData marks
 * matching users as checked when the friend list arrives. Row taps and the select-all box update
 * selectedIds, each user's isChecked flag, the box and the button label together. The setting
 * button returns the ids with RESULT_OK and finishes, but only when at least one id is selected.
 * While search has focus the top panel is hidden, and typing refilters by username or display
 * name.
 */
package tv.shou.android.ui.record;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.base.FilterableListFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.ui.profile.ProfileActivity;

public class ShareWithFriendsActivity extends SingleFragmentActivity {
    public static void launch(Fragment fragment, ArrayList<String> data) {
        Intent intent = new Intent(fragment.getContext(), ShareWithFriendsActivity.class);
        intent.putExtra("android.intent.extra.TITLE", fragment.getString(R.string.activity_share_with_friends_title));

        if (data != null) {
            intent.putStringArrayListExtra("data", data);
        }

        // Request code 1 is the value ShareWithFragment checks in its onActivityResult.
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    protected Fragment createFragment() {
        return new PrivateBroadcastFragment();
    }

    /**
     * Returning false passes every menu item, including home, on to the fragment's
     * onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // do nothing
        return false;
    }

    public static class PrivateBroadcastFragment extends FilterableListFragment<User> implements View.OnClickListener, AdapterView.OnItemClickListener {
        @BindView(R.id.broadcast_all_checked) CheckedTextView mCheckedTextView;
        @BindView(R.id.private_setting_btn) FrameLayout mPrivateSettingBtn;
        @BindView(R.id.private_setting_text) TextView mPrivateSettingText;
        @BindView(R.id.top_panel) LinearLayout mTopPanel;
        private UserAPI userApi;
        private Context context;
        private SearchView searchView;
        /**
         * Ids selected so far, in selection order. This is the list the setting button returns and
         * the select-all box is judged against. It starts from the passed-in ids, which may
         * include users absent from the loaded list.
         */
        private ArrayList<String> selectedIds = new ArrayList<>();
        private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            // Each string reaching onQueryTextChange refilters the list. filterListener then refreshes
            // the select-all box. onQueryTextSubmit returns false.
            @Override
            public boolean onQueryTextChange(String s) {
                filterItems(s, filterListener);
                return true;
            }
        };
        /**
         * Hides the top panel, which holds the select-all box, while the search field has focus,
         * and shows it again when focus leaves.
         */
        private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    mTopPanel.setVisibility(View.GONE);
                } else {
                    mTopPanel.setVisibility(View.VISIBLE);
                }
            }
        };
        /**
         * Re-evaluates the select-all box once each search filter has finished.
         */
        private Filter.FilterListener filterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                updateAllCheckedState();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            context = getContext();
            userApi = new UserAPI();
            // Without this, onCreateOptionsMenu is not called and the search view never appears.
            setHasOptionsMenu(true);

            ArrayList<String> data = getActivity().getIntent().getStringArrayListExtra("data");
            if (data != null) {
                selectedIds.addAll(data);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_share_with_friends_list, container, false);
            ButterKnife.bind(this, rootView);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(Color.WHITE);

            mCheckedTextView.setOnClickListener(this);
            mPrivateSettingBtn.setOnClickListener(this);
            mCheckedTextView.setChecked(false);

            getListView().setOnItemClickListener(this);
            updateSettingButton();
            setEmptyIcon(R.drawable.ic_no_follower);
            setEmptyText(R.string.activity_private_broadcast_no_friends);
            setIgnoreCase(true).setFilterFields(User.class, new String[]{"username", "display_name"});
            // Retry hides the error view and requests the friend list again.
            setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideError();

                    loadData(userApi.friends());
                }
            });

            loadData(userApi.friends());
        }

        @Override
        public void loadData(Observable<List<User>> observable) {
            // Each emitted list passes through a map that sets isChecked on users whose id is
            // among the intent's ids, before the base class receives it. Users not listed keep the
            // flag they arrived with. The ids are reread from the intent, not from selectedIds, so
            // every load, including a retry, marks the ids first passed in.
            super.loadData(observable.map(new Function<List<User>, List<User>>() {
                @Override
                public List<User> apply(List<User> users) {
                    List<String> data = getActivity().getIntent().getStringArrayListExtra("data");

                    if (data != null) {
                        for (User user : users) {
                            if (data.contains(user.id)) {
                                user.isChecked = true;
                            }
                        }
                    }

                    return users;
                }
            }));
        }

        @Override
        public boolean matchesItem(Object item, CharSequence filter) {
            if (!(item instanceof User)) {
                return false;
            } else {
                User user = (User) item;

                // A user matches when username or display_name is non-empty and contains the
                // filter, both compared in lower case. For example, filter "an" matches username
                // "Dan" or display name "Anna". The expression negates "neither field matches".
                return !((TextUtils.isEmpty(user.username) || !user.username.toLowerCase().contains(filter.toString().toLowerCase()))
                        && (TextUtils.isEmpty(user.display_name) || !user.display_name.toLowerCase().contains(filter.toString().toLowerCase())));
            }
        }

        @Override
        public void onDone() {
            super.onDone();

            // The box starts checked only if every loaded user's id was passed in.
            updateAllCheckedState();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Rows are recycled, so a view is inflated only when none is passed in. Every field is
            // then reset from the user at this position, including the check mark and enabled
            // state.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_with_friends_list_item, viewGroup, false);
            }

            SimpleDraweeView avatarImg = findView(view, R.id.ban_icon);
            TextView userNameText = findView(view, R.id.user_name);
            TextView displayNameText = findView(view, R.id.display_name);
            CheckedTextView checkedTextView = findView(view, R.id.checked);
            final User user = getItem(position);
            userNameText.setText(user.username);
            displayNameText.setText(user.display_name);
            checkedTextView.setChecked(user.isChecked);
            checkedTextView.setEnabled(isEnabled(position));
            // The avatar click listener opens that user's profile page.
            avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileActivity.start(context, user.id);
                }
            });
            avatarImg.setImageURI(user.avatar.small_url);

            return view;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.search, menu);

            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            // The search view takes its searchable configuration from this activity's component.
            // It starts iconified, so the top panel stays visible until search gains focus.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconified(true);
            searchView.setOnQueryTextListener(queryListener);
            searchView.setOnQueryTextFocusChangeListener(focusListener);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result;
            switch (item.getItemId()) {
                // Home finishes without setting a result, so the caller receives RESULT_CANCELED.
                // ShareWithFragment then restores its earlier radio choice.
                case android.R.id.home:
                    getActivity().finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }

            return result;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.broadcast_all_checked:
                    // The box flips, then every item is set to match the new state, and the button
                    // label is refreshed.
                    if (!mCheckedTextView.isChecked()) {
                        mCheckedTextView.setChecked(true);
                        setAllChecked(true);
                    } else {
                        mCheckedTextView.setChecked(false);
                        setAllChecked(false);
                    }
                    updateSettingButton();
                    break;
                case R.id.private_setting_btn:
                    // With no ids selected the button does nothing. Otherwise the ids go back in
                    // the "data" extra with RESULT_OK.
                    if (selectedIds.size() != 0) {
                        Intent data = new Intent();
                        data.putStringArrayListExtra("data", selectedIds);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            User user = getItem(position);

            // selectedIds is changed based on the flag before the flag flips, so the list and the
            // flag stay in step. A user pre-checked from the intent ids is removed by id on the
            // first tap.
            if (user.isChecked) {
                selectedIds.remove(user.id);
            } else {
                selectedIds.add(user.id);
            }

            user.isChecked = !user.isChecked;
            updateSettingButton();
            updateAllCheckedState();
            notifyDataChanged();
        }

        public void setAllChecked(boolean checked) {
            for (int i = 0; i < getCount(); ++i) {
                User user = getItem(i);

                // Only users whose flag differs are changed, so an id is never added twice or
                // removed when absent. For example, with A checked and B unchecked, checking all
                // adds only B's id.
                if (user.isChecked != checked) {
                    user.isChecked = checked;

                    if (checked) {
                        selectedIds.add(user.id);
                    } else {
                        selectedIds.remove(user.id);
                    }
                }
            }

            notifyDataChanged();
        }

        public void updateAllCheckedState() {
            // The ids are joined only to test for emptiness; no ids means the box is unchecked.
            // Otherwise the box is checked only if the list has rows and every user in it has a
            // selected id. Selected ids of users not in the list do not matter, so ids {1,2,5}
            // against users 1 and 2 give a checked box.
            String idString = TextUtils.join(",", selectedIds);

            if (TextUtils.isEmpty(idString)) {
                mCheckedTextView.setChecked(false);
            } else if (getCount() != 0) {
                for (int i = 0; i < getCount(); ++i) {
                    User user = (User) getItem(i);

                    if (!selectedIds.contains(user.id)) {
                        mCheckedTextView.setChecked(false);
                        return;
                    }
                }

                mCheckedTextView.setChecked(true);
            } else {
                mCheckedTextView.setChecked(false);
            }
        }

        public void updateSettingButton() {
            // With zero ids, the button gets the empty background and the empty-state string minus
            // its last two characters. Otherwise it gets the selectable background and the count
            // label formatted with selectedIds.size(), such as 3.
            mPrivateSettingText.setText(getString(R.string.activity_private_broadcast_make_private_button, selectedIds.size()));

            if (selectedIds.size() == 0) {
                mPrivateSettingBtn.setBackgroundResource(R.drawable.bg_fragment_live_normal_null);
                String nullText = getString(R.string.activity_private_broadcast_make_private_button_empty);
                mPrivateSettingText.setText(nullText.substring(0, nullText.length() - 2));
            } else {
                mPrivateSettingBtn.setBackgroundResource(R.drawable.bg_fragment_live_selector);
                mPrivateSettingText.setText(getString(R.string.activity_private_broadcast_make_private_button, selectedIds.size()));
            }

        }
    }
}
