/*
 * Shows a bottom-anchored dialog for sharing a video, either with friends picked from a searchable
 * horizontal list or through installed apps, the clipboard or the system. onAttach stores the host
 * activity; onCreate reads the arguments, builds a plain-text ACTION_SEND intent and finds
 * matching activities in two preferred packages; onCreateView binds views, shows any passed-in
 * friends, starts a friends load and lays out the app buttons. Friend taps toggle User.isChecked
 * and selectedIds, which set the send button's label and whether the app row shows. Sending hands
 * a ShareMoment or ShareCast to a host implementing ShareResultListener.
 */
package tv.shou.android.ui.menu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import retrofit2.Response;

import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.ShareCast;
import tv.shou.android.api.model.ShareMoment;
import tv.shou.android.api.model.User;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.DisplayUtils;

public class ShareBottomFragment extends com.trello.rxlifecycle2.components.support.RxAppCompatDialogFragment implements View.OnClickListener {

    /**
     * Goes into EXTRA_TEXT of the template intent; the clipboard button reads it back from that
     * intent.
     */
    private String shareText;
    private String videoId;
    /**
     * Chooses the payload on send: exactly "moments" gives a ShareMoment, any other value, null
     * included, gives a ShareCast.
     */
    private String shareType;
    /**
     * Set in onAttach, which the framework calls before onCreate; onCreate needs it for the
     * package and clipboard managers.
     */
    private Activity activity;
    /**
     * Matching activities from the preferred packages, with the first package's entry moved to
     * index 0; onClick picks entries by position, so this order matters.
     */
    private List<ResolveInfo> shareTargets;
    private PackageManager packageManager;
    private ClipboardManager clipboardManager;
    /**
     * Untargeted template; the Twitter and Facebook buttons send clones with an explicit
     * component, and the more button sends it as is.
     */
    private Intent shareIntent;
    /**
     * Index 0 is treated as the Twitter package and index 1 as the Facebook package;
     * queryShareTargets and onClick both rely on this order and on there being two entries.
     */
    private List<String> shareTargetPackages = new ArrayList<>(Arrays.asList("com.twitter.android", "com.facebook.katana"));
    @BindView(R.id.search_view)
    SearchView mSearchView;
    @BindView(R.id.share_friends_recycler_view)
    RecyclerView mShareFriendsRecyclerView;
    @BindView(android.R.id.empty)
    TextView mEmptyView;
    @BindView(R.id.send_btn)
    TextView mSendBtn;
    @BindView(R.id.share_sys_layout)
    LinearLayout mShareSysLayout;
    @BindView(R.id.share_twitter_layout)
    View mShareTwitterLayout;
    @BindView(R.id.share_twitter_image)
    ImageView mShareTwitterImageView;
    @BindView(R.id.share_twitter_title)
    TextView mShareTwitterTextView;
    @BindView(R.id.share_fb_layout)
    View mShareFbLayout;
    @BindView(R.id.share_fb_image)
    ImageView mShareFbImageView;
    @BindView(R.id.share_fb_title)
    TextView mShareFbTextView;
    @BindView(R.id.share_clipboard_layout)
    View mShareClipboardLayout;
    @BindView(R.id.share_clipboard_image)
    ImageView mShareClipboardImageView;
    @BindView(R.id.share_clipboard_title)
    TextView mShareClipboardTextView;
    @BindView(R.id.share_more_layout)
    View mShareMoreLayout;
    @BindView(R.id.share_more_image)
    ImageView mShareMoreImageView;
    @BindView(R.id.share_more_title)
    TextView mShareMoreTextView;
    @BindView(R.id.share_title)
    View mShareTitleView;
    @BindView(R.id.divider)
    View mDividerView;
    @BindView(R.id.loading)
    View mLoading;
    /**
     * Set by queryShareTargets when a matching activity is found; setupShareOptions shows the
     * matching button only when true.
     */
    private boolean hasTwitter;
    private boolean hasFacebook;
    private UserAPI userApi;
    /**
     * Full friend list, first from the arguments and then replaced by the server response; search
     * filters this list, not the adapter's current one.
     */
    private List<User> friends;
    private boolean loadingFriends = true;
    /**
     * Value of the X-Shou-Next-Page header from the last friends response.
     */
    private String nextPageCursor;
    private FriendsAdapter friendsAdapter;
    /**
     * Ids of checked friends in tap order; created in onCreateView, so listeners that read it rely
     * on the view having been built.
     */
    private List<String> selectedIds;


    /**
     * Stores each value under the key onCreate reads back; a non-empty friends list lets the sheet
     * show friends before the network load returns.
     */
    public static ShareBottomFragment newInstance(String shareText, String videoId, String shareType, ArrayList<User> friends) {
        ShareBottomFragment fragment = new ShareBottomFragment();
        Bundle args = new Bundle();
        args.putString(Intent.EXTRA_TEXT, shareText);
        args.putString("VIDEO_ID", videoId);
        args.putString("TYPE", shareType);
        args.putParcelableArrayList("FRIENDS", friends);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by a host activity that wants the selected friends; it receives a ShareMoment or
     * ShareCast when send is pressed with a selection.
     */
    public interface ShareResultListener {
        void onShareResult(Object result);
    }

    /**
     * Returns a new list of the users that matchesUser accepts, in source order; a null source
     * gives an empty list.
     */
    private List<User> filterFriends(List<User> sourceFriends, String query) {
        List<User> friendList = new ArrayList<>();
        if (sourceFriends != null) {
            for (User f : sourceFriends) {
                if (matchesUser(f, query)) friendList.add(f);
            }
        }
        return friendList;
    }

    /**
     * Case-insensitive substring test on username, then display_name; null or empty fields are
     * skipped and non-User candidates rejected. Example: filter "Bo" against display_name "Bob"
     * compares "bob" with "bo" and matches.
     */
    public boolean matchesUser(Object candidate, CharSequence filter) {
        if (candidate instanceof User) {
            User profile = (User) candidate;
            if (!TextUtils.isEmpty(profile.username) &&
                    profile.username.toLowerCase().contains(filter.toString().toLowerCase())) return true;
            if (!TextUtils.isEmpty(profile.display_name) &&
                    profile.display_name.toLowerCase().contains(filter.toString().toLowerCase())) return true;
            return false;
        } else {
            return false;
        }
    }

    /**
     * With at least one selection the button becomes a count-labelled send action, otherwise a
     * cancel action. The app row is hidden while anything is selected, and also while the share
     * title is gone during search focus.
     */
    private void updateSendButton() {
        if (selectedIds.size() > 0) {
            // With three friends selected the format argument is the string "3".
            mSendBtn.setText(getString(R.string.activity_private_broadcast_share_button, String.valueOf(selectedIds.size())));
            mSendBtn.setBackgroundResource(R.drawable.bg_fragment_share_bottom_selector_selected);
            mSendBtn.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.shou_white));
        } else {
            mSendBtn.setText(R.string.fragment_share_bottom_cancel);
            mSendBtn.setBackgroundResource(R.drawable.bg_fragment_share_bottom_selector_cancel);
            mSendBtn.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.duration_background_color));
        }
        if (selectedIds.size() > 0) {
            mShareSysLayout.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the divider's space in the layout while the app row
            // is hidden.
            mDividerView.setVisibility(View.INVISIBLE);
        } else if (mShareTitleView.getVisibility() == View.GONE) {
            mShareSysLayout.setVisibility(View.GONE);
            mDividerView.setVisibility(View.VISIBLE);
        } else {
            mShareSysLayout.setVisibility(View.VISIBLE);
            mDividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the tapped user's flag and mirrors it in selectedIds. The position indexes the
     * adapter's current list, which may be a filtered one, but its User objects are those in
     * friends, so the flag remains when the filter changes.
     */
    private AdapterView.OnItemClickListener friendClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = friendsAdapter.getFriends().get(position);
            user.isChecked = !user.isChecked;
            if (user.isChecked) {
                selectedIds.add(user.id);
            } else {
                // List.remove(Object) with the id string, so the match is by equals on the id, not
                // by index.
                selectedIds.remove(user.id);
            }
            updateSendButton();
            // Rebinds only this row so its selection indicator updates.
            friendsAdapter.notifyItemChanged(position);
        }
    };

    /**
     * While the search field has focus the title and app row are hidden; on losing focus the title
     * returns, the app row returns only with no selection, and the search view collapses.
     */
    private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mShareTitleView.setVisibility(View.GONE);
                mShareSysLayout.setVisibility(View.GONE);
            } else {
                mShareTitleView.setVisibility(View.VISIBLE);
                if (selectedIds.size() == 0) {
                    mShareSysLayout.setVisibility(View.VISIBLE);
                }
                mSearchView.onActionViewCollapsed();
            }
        }
    };

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // False leaves submit to the SearchView's default handling; filtering already happens
            // on each change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filter the friends for the query text
            List<User> filteredList = filterFriends(friends, s);
            // The adapter is null until refreshFriendList has run, so typing before then changes
            // nothing on screen.
            if (friendsAdapter != null) {
                // Display the filtered list
                friendsAdapter.setFriends(filteredList);
                friendsAdapter.notifyDataSetChanged();
                // The filtered list may be shorter than the current scroll offset, so the list
                // returns to its start.
                mShareFriendsRecyclerView.scrollToPosition(0);
            }
            return true;
        }
    };
    /**
     * Works as send when friends are selected and as cancel otherwise, dismissing in both cases.
     * The result reaches the host only if it implements ShareResultListener, while the analytics
     * event is logged for any selection.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedIds.size() != 0) {
                if (activity instanceof ShareResultListener) {
                    if (TextUtils.equals("moments", shareType)) {
                        ((ShareResultListener) activity).onShareResult(new ShareMoment("share_moment", selectedIds, videoId));
                    } else {
                        ((ShareResultListener) activity).onShareResult(new ShareCast("share_cast", selectedIds, videoId));
                    }
                }
                // Logs the count as text with type "friends"; two selections log share_friends
                // "2".
                ShouApplication.logEventWithParams(getContext(), "video_share", new String[]{"share_friends", "type"}, new String[]{String.valueOf(selectedIds.size()), "friends"});
            }
            dismiss();
        }
    };

    @Override
    public void onStart() {
        // Tablets get a 480dp-wide dialog and phones the full width; height wraps the content in
        // both cases.
        super.onStart();
        if (DeviceInfo.isTablet(getContext())) {
            getDialog().getWindow().setLayout(DisplayUtils.dpToPx(480.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        //设置点击外部可隐藏对话框
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Tells a ProfileActivity host that the sheet is gone before the normal dismiss handling runs.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity instanceof ProfileActivity) {
            ((ProfileActivity) activity).onSlideHidden();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);
        // Without arguments, shareText, videoId, shareType and friends all stay null.
        if (getArguments() != null) {
            shareText = getArguments().getString(Intent.EXTRA_TEXT);
            videoId = getArguments().getString("VIDEO_ID");
            shareType = getArguments().getString("TYPE");
            friends = getArguments().getParcelableArrayList("FRIENDS");
        }
        packageManager = activity.getPackageManager();
        clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        userApi = new UserAPI();
        // Runs after the intent is built because the package query matches against shareIntent;
        // targets are resolved once per fragment creation.
        queryShareTargets();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Clears the flags set by taps on every user in friends so these objects carry no selection
     * afterward.
     */
    private void clearFriendSelection() {
        if (friends == null || friends.size() == 0) return;
        for (User f : friends) {
            f.isChecked = false;
        }
    }

    @Override
    public void onDestroyView() {
        clearFriendSelection();
        super.onDestroyView();
    }

    /**
     * Keeps activities from the two preferred packages: for the first, only the two named composer
     * activities count; for the second, any activity counts. If the second kept entry belongs to
     * the first package it moves to the front, so resolved order [Facebook, Twitter composer]
     * becomes [Twitter composer, Facebook].
     */
    private void queryShareTargets() {
        shareTargets = new ArrayList<>();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < activities.size(); i++) {
            if (shareTargetPackages.get(0).equals(activities.get(i).activityInfo.applicationInfo.packageName)) {
                if ("com.twitter.composer.ComposerShareActivity".equals(activities.get(i).activityInfo.name)
                        || "com.twitter.android.composer.ComposerActivity".equals(activities.get(i).activityInfo.name)) {
                    hasTwitter = true;
                    shareTargets.add(activities.get(i));
                }
            }

            if (shareTargetPackages.get(1).equals(activities.get(i).activityInfo.applicationInfo.packageName)) {
                hasFacebook = true;
                shareTargets.add(activities.get(i));
            }
        }
        // Keep the Twitter target first
        if (shareTargets.size() > 1) {
            if (shareTargets.get(1).activityInfo.packageName.equals(shareTargetPackages.get(0))) {
                shareTargets.add(0, shareTargets.remove(1));
            }
        }
    }

    /**
     * Weight sum is the target count plus two for the clipboard and more buttons, which always
     * show; with both apps found it is 4. The Twitter and Facebook buttons appear only when found.
     */
    private void setupShareOptions() {
        //计算出几个item
        mShareSysLayout.setWeightSum(shareTargets.size() + 2);

        if (hasTwitter) {
            mShareTwitterLayout.setVisibility(View.VISIBLE);
            mShareTwitterImageView.setOnClickListener(this);
            mShareTwitterImageView.setImageResource(R.drawable.ic_share_twitter);
            mShareTwitterTextView.setText(R.string.fragment_share_bottom_share_twitter_title);
        }
        if (hasFacebook) {
            mShareFbLayout.setVisibility(View.VISIBLE);
            mShareFbImageView.setOnClickListener(this);
            mShareFbImageView.setImageResource(R.drawable.ic_share_fb);
            mShareFbTextView.setText(R.string.fragment_share_bottom_share_fb_title);
        }
        mShareClipboardLayout.setVisibility(View.VISIBLE);
        mShareClipboardImageView.setOnClickListener(this);
        mShareClipboardImageView.setImageResource(R.drawable.ic_clipboard_copy);
        mShareClipboardTextView.setText(R.string.activity_share_broadcast_clipboard_title);
        mShareMoreLayout.setVisibility(View.VISIBLE);
        mShareMoreImageView.setOnClickListener(this);
        mShareMoreImageView.setImageResource(R.drawable.ic_more_action);
        mShareMoreTextView.setText(R.string.activity_share_broadcast_more_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_bottom_list, container, false);
        ButterKnife.bind(this, view);
        // Created right after binding, before any listener that reads it is attached.
        selectedIds = new ArrayList<>();
        mSendBtn.setOnClickListener(sendClickListener);
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setOnQueryTextListener(queryListener);
        mSearchView.setOnQueryTextFocusChangeListener(searchFocusListener);
        // Friends from the arguments are shown at once with the spinner hidden; loadFriends then
        // replaces them with the server list either way.
        if (friends != null && friends.size() > 0) {
            mLoading.setVisibility(View.GONE);
            refreshFriendList();
        }
        loadFriends();
        setupShareOptions();
        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        // Anchors the dialog window at the bottom, centred horizontally.
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        getDialog().getWindow().setAttributes(wlp);
        return view;
    }

    /**
     * With no friends, hides the list and search, shows the empty view and installs an adapter
     * with no list. Otherwise, if no adapter exists, sets up a horizontal layout and adapter over
     * friends; if one exists, swaps in friends and redraws, which also drops any search filter.
     */
    private void refreshFriendList() {
        // Update adapter
        if (friends == null || friends.size() == 0) {
            mShareFriendsRecyclerView.setVisibility(View.GONE);
            mSearchView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            friendsAdapter = new FriendsAdapter();
            friendsAdapter.setOnItemClickListener(friendClickListener);
            mShareFriendsRecyclerView.setAdapter(friendsAdapter);
        } else {
            if (friendsAdapter == null) {
                mShareFriendsRecyclerView.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                mShareFriendsRecyclerView.setLayoutManager(layoutManager);
                mShareFriendsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                friendsAdapter = new FriendsAdapter(friends);
                friendsAdapter.setOnItemClickListener(friendClickListener);
                mShareFriendsRecyclerView.setAdapter(friendsAdapter);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mShareFriendsRecyclerView.setVisibility(View.VISIBLE);
                friendsAdapter.setFriends(friends);
                friendsAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    private void loadFriends() {
        loadingFriends = true;
        // Requests the first page with a null cursor; success replaces friends with the response
        // body, while failure redisplays the current friends and passes the error to ErrorHandler.
        userApi.friends(null).subscribe(new Consumer<Response<List<User>>>() {
            @Override
            public void accept(Response<List<User>> response) throws Exception {
                friends = response.body();
                nextPageCursor = response.headers().get("X-Shou-Next-Page");
                mLoading.setVisibility(View.GONE);
                refreshFriendList();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mLoading.setVisibility(View.GONE);
                refreshFriendList();
                ErrorHandler.handle(throwable);
            }
        });
    }

    /**
     * Handles the four app buttons; every path logs a "video_share" event with the chosen name and
     * dismisses the sheet.
     */
    @Override
    public void onClick(View view) {
        String name = "other";
        switch (view.getId()) {
            case R.id.share_twitter_image:
                name = "twitter";
                // Index 0 because queryShareTargets moves the Twitter entry to the front.
                ActivityInfo twitterInfo = shareTargets.get(0).activityInfo;
                ComponentName twitterName = new ComponentName(twitterInfo.applicationInfo.packageName, twitterInfo.name);

                // Cloned so setting the component leaves the template intent untargeted for the
                // more button.
                Intent twitterIntent = (Intent) shareIntent.clone();
                twitterIntent.setComponent(twitterName);
                startActivityForResult(twitterIntent, 100);
                break;
            case R.id.share_fb_image:
                name = "facebook";
                // Index 1 when the target count equals the two preferred packages, else 0; targets
                // [Twitter, Facebook] give 1, [Facebook] alone gives 0.
                ResolveInfo fbResolveInfo = shareTargets.get(shareTargets.size() == shareTargetPackages.size() ? 1 : 0);
                ActivityInfo fbInfo = fbResolveInfo.activityInfo;
                ComponentName fbName = new ComponentName(fbInfo.applicationInfo.packageName, fbInfo.name);
                Intent fbIntent = (Intent) shareIntent.clone();
                fbIntent.setComponent(fbName);
                startActivityForResult(fbIntent, 100);
                break;
            case R.id.share_clipboard_image:
                name = "copy";
                // The extra holds shareText as set in onCreate.
                ClipData clip = ClipData.newPlainText("text", shareIntent.getStringExtra(Intent.EXTRA_TEXT));
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(activity, getString(R.string.activity_share_broadcast_clipboard_toast_copy_success), Toast.LENGTH_SHORT).show();
                break;

            default:
                // The more button and any other id send the untargeted intent, leaving the choice
                // of handler to the system.
                startActivityForResult(shareIntent, 100);
                break;
        }
        ShouApplication.logEventWithString(getContext(), "video_share", "type", name);
        dismiss();
    }

    /**
     * Holds a reference to the list it is given rather than a copy, so filtered lists and friends
     * share User objects and their check flags.
     */
    private class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<User> friends;
        private AdapterView.OnItemClickListener itemClickListener;

        public FriendsAdapter() {
        }

        public FriendsAdapter(List<User> friends) {
            // A null list becomes an empty one so getItemCount can count it.
            if (friends == null) {
                friends = new ArrayList<>();
            }
            this.friends = friends;
        }

        public List<User> getFriends() {
            return friends;
        }

        public void setFriends(List<User> friends) {
            this.friends = friends;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_share_bottom_item_friends, parent, false);
            return new FriendViewHolder(view);
        }

        /**
         * Shows avatar, display name and the check indicator from user.isChecked. The click
         * handler reads the holder's adapter position at tap time, not the bound position, and
         * passes a null parent, which friendClickListener never reads.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            User user = friends.get(position);
            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
            friendViewHolder.avatarView.setImageURI(user.avatar.small_url);
            friendViewHolder.nameView.setText(user.display_name);
            friendViewHolder.selectedIndicator.setVisibility(user.isChecked ? View.VISIBLE : View.GONE);
            if (itemClickListener != null) {
                friendViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.onItemClick(null, view, holder.getAdapterPosition(), holder.getItemId());
                    }
                });
            }
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
            this.itemClickListener = onItemClickListener;
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        /**
         * Caches the row's views; rootView is the whole item and receives the tap.
         */
        class FriendViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public SimpleDraweeView avatarView;
            public View selectedIndicator;
            public TextView nameView;

            public FriendViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                avatarView = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
                selectedIndicator = itemView.findViewById(R.id.select_friends);
                nameView = (TextView) itemView.findViewById(R.id.display_name);
            }
        }
    }


}
