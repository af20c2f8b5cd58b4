/*
 * A bottom dialog for sharing a cast, either with friends inside the app or through outside apps.
 * onAttach keeps the host activity, and onCreate uses it to build a plain-text ACTION_SEND intent
 * and find the installed Twitter composer and Facebook activities. onCreateView then fills a
 * horizontal, searchable friend list and a row of share buttons. Checking friends fills
 * selectedIds, which decides the send button's label and whether the system share row is shown.
 * Send posts a ShareEvent on the bus; a share button launches the matching app, and both paths end
 * by dismissing the dialog.
 */
package com.zenmelix.shou;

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
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenmelix.shou.api.model.ShareCast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.bus.BusProvider;
import com.zenmelix.shou.bus.ShareEvent;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.shou.android.R;

/**
 * The host activity is cast to ProfileActivity for its friend list and its dismiss callback, so
 * this dialog only works when shown from that activity.
 */
public class ShareBottomFragment extends DialogFragment implements View.OnClickListener {
  private PackageManager packageManager;
  private Activity activity;
  private Intent shareIntent;
  private String shareText;
  private String castId;
  private List<User> friends;
  private List<String> selectedIds;
  private FriendsAdapter friendsAdapter;
  private boolean hasTwitter;
  private boolean hasFacebook;

  @Bind(R.id.search_view) SearchView mSearchView;
  @Bind(R.id.share_friends_recycler_view) RecyclerView mShareFriendsRecyclerView;
  @Bind(R.id.share_sys_layout) LinearLayout mShareSysLayout;
  @Bind(android.R.id.empty) TextView mEmptyView;
  @Bind(R.id.send_btn) TextView mSendBtn;
  @Bind(R.id.divider_top) View mDividerTopView;

  // Share Layout
  @Bind(R.id.share_twitter_layout) View mShareTwitterLayout;
  @Bind(R.id.share_twitter_image) ImageView mShareTwitterImageView;
  @Bind(R.id.share_twitter_title) TextView mShareTwitterTextView;

  @Bind(R.id.share_fb_layout) View mShareFbLayout;
  @Bind(R.id.share_fb_image) ImageView mShareFbImageView;
  @Bind(R.id.share_fb_title) TextView mShareFbTextView;

  @Bind(R.id.share_clipboard_layout) View mShareClipboardLayout;
  @Bind(R.id.share_clipboard_image) ImageView mShareClipboardImageView;
  @Bind(R.id.share_clipboard_title) TextView mShareClipboardTextView;

  @Bind(R.id.share_more_layout) View mShareMoreLayout;
  @Bind(R.id.share_more_image) ImageView mShareMoreImageView;
  @Bind(R.id.share_more_title) TextView mShareMoreTextView;

  @Bind(R.id.share_title) View mShareTitleView;
  @Bind(R.id.divider) View mDividerView;

  private ClipboardManager clipboardManager;
  private List<ResolveInfo> shareTargets;
  /**
   * Index 0 is the Twitter package and index 1 the Facebook package; loadShareTargets and onClick
   * rely on this order.
   */
  private List<String> shareTargetPackages = new ArrayList<>(Arrays.asList("com.twitter.android", "com.facebook.katana"));


  private AdapterView.OnItemClickListener friendClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position is taken from the adapter's current list, which may be a search-filtered
      // subset, so it is not an index into the fragment's full friends list.
      User f = friendsAdapter.getFriends().get(position);
      f.isChecked = !f.isChecked;
      // The checked flag is stored on the User object and the id goes into selectedIds; the two
      // must change together or the checkmark and the send count disagree.
      if (f.isChecked) selectedIds.add(f.id);
      else selectedIds.remove(f.id);

      updateSendState();

      friendsAdapter.notifyItemChanged(position);
    }
  };

  private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        // While the search box has focus, the title, system share row and top divider are hidden
        // to make room for results.
        mShareTitleView.setVisibility(View.GONE);
        mShareSysLayout.setVisibility(View.GONE);
        mDividerTopView.setVisibility(View.GONE);
      } else {
        mShareTitleView.setVisibility(View.VISIBLE);

        // On losing focus the system row comes back only when nobody is selected, which matches
        // the rule in updateSendState.
        if (selectedIds.size() == 0) {
          mShareSysLayout.setVisibility(View.VISIBLE);
          mDividerTopView.setVisibility(View.VISIBLE);
        }
        mSearchView.onActionViewCollapsed();
      }
    }
  };

  private SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
    @Override public boolean onQueryTextSubmit(String query) {
      return false;
    }

    @Override public boolean onQueryTextChange(String newText) {
      // Filters the full friends list on every keystroke rather than the adapter's current subset,
      // so deleting characters widens the results again.
      List<User> fs = filterFriends(friends, newText);
      friendsAdapter.setFriends(fs);
      friendsAdapter.notifyDataSetChanged();
      mShareFriendsRecyclerView.scrollToPosition(0);
      // Returning true marks the change as handled; submit returns false so SearchView keeps its
      // default handling.
      return true;
    }
  };

  private View.OnClickListener sendClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (selectedIds.size() != 0) {
        // With no friend selected the button reads as cancel and only dismisses the dialog.
        BusProvider.getInstance().post(new ShareEvent(new ShareCast("share_cast", selectedIds, castId)));
      }
      dismiss();
    }
  };

  /**
   * The text is stored under Intent.EXTRA_TEXT and the cast id under "mCastId"; onCreate reads
   * both keys back, so they must match.
   */
  public static ShareBottomFragment newInstance(String shareText, String castId) {
    ShareBottomFragment frag = new ShareBottomFragment();
    Bundle bundle = new Bundle();
    bundle.putString(Intent.EXTRA_TEXT, shareText);
    bundle.putString("mCastId", castId);
    frag.setArguments(bundle);
    return frag;
  }

  private List<User> filterFriends(List<User> list, String newText) {
    List<User> result = new ArrayList<>();

    for (User item : list) {
      if (matchesUser(item, newText)) {
        result.add(item);
      }
    }

    return result;
  }

  /**
   * Case-insensitive substring match on username first, then on display name. For example "ANN"
   * matches username "joanna". An empty query matches every user with a non-empty name. Users with
   * both names empty, or non-User items, never match.
   */
  public boolean matchesUser(Object item, CharSequence constraint) {
    if (item instanceof User) {
      User user = (User) item;
      if (!TextUtils.isEmpty(user.username) && user.username.toLowerCase()
          .contains(constraint.toString().toLowerCase())) {
        return true;
      } else if (!TextUtils.isEmpty(user.display_name) && user.display_name.toLowerCase()
          .contains(constraint.toString().toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  private void updateSendState() {
    // 修改按钮的内容和背景
    if (selectedIds.size() > 0) {
      // The string resource takes the count as its format argument; for example, 3 selected
      // friends give the label with 3 filled in.
      mSendBtn.setText(getString(R.string.activity_private_broadcast_share_button, selectedIds.size()));
      mSendBtn.setBackgroundResource(R.drawable.bg_fragment_share_bottom_selector_selected);
      mSendBtn.setTextColor(ContextCompat.getColor(activity, R.color.shou_white));
    } else {
      mSendBtn.setText(R.string.fragment_share_bottom_cancel);
      mSendBtn.setBackgroundResource(R.drawable.bg_fragment_share_bottom_selector_cancel);
      mSendBtn.setTextColor(ContextCompat.getColor(activity, R.color.duration_background_color));
    }


    // With a selection, the system share row and top divider are hidden. With none, a GONE title
    // means the search box has focus (searchFocusListener sets it that way), so the row stays
    // hidden but the divider is shown.
    if (selectedIds.size() > 0) {
      mShareSysLayout.setVisibility(View.GONE);
      mDividerView.setVisibility(View.INVISIBLE);
      mDividerTopView.setVisibility(View.GONE);
    } else {
      if (mShareTitleView.getVisibility() == View.GONE) {
        mShareSysLayout.setVisibility(View.GONE);
        mDividerView.setVisibility(View.VISIBLE);
        mDividerTopView.setVisibility(View.GONE);
      } else {
        mShareSysLayout.setVisibility(View.VISIBLE);
        mDividerView.setVisibility(View.VISIBLE);
        mDividerTopView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
    if (DeviceUtil.isTablet(getContext())) {
      // On tablets the dialog is 480dp wide; on phones it spans the full width. In both cases its
      // height wraps its content.
      getDialog().getWindow().setLayout(DimenUtils.dpToPx(getContext(), 480.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    getDialog().setCanceledOnTouchOutside(true);
  }

  @Override public void onDismiss(DialogInterface dialog) {
    ((ProfileActivity) activity).onShareDismissed();
    super.onDismiss(dialog);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);
    if (getArguments() != null) {
      this.shareText = getArguments().getString(Intent.EXTRA_TEXT);
      this.castId = getArguments().getString("mCastId");
    }
    // activity is set in onAttach, which the fragment lifecycle runs before onCreate; without it
    // these calls would hit a null field.
    packageManager = activity.getPackageManager();
    clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    shareIntent = new Intent();
    // 设置分享行为
    shareIntent.setAction(Intent.ACTION_SEND);
    // 添加分享内容
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    shareIntent.setType("text/plain");
    // Share targets are resolved once here, before onCreateView, because setupShareOptions reads
    // shareTargets and the has flags.
    loadShareTargets();
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  private void clearSelections() {
    // isChecked lives on the User objects taken from the activity, so it is reset when the view is
    // destroyed; otherwise a later dialog built from the same objects would show them still
    // checked.
    if (friends == null || friends.size() == 0) return;
    for (User f : friends) {
      f.isChecked = false;
    }
  }

  @Override public void onDestroyView() {
    clearSelections();
    super.onDestroyView();
  }

  private void loadShareTargets() {
    shareTargets = new ArrayList<>();
    // Lists every activity that can receive the plain-text ACTION_SEND intent; only the Twitter
    // and Facebook entries are kept.
    List<ResolveInfo> resolveInfoS = packageManager.queryIntentActivities(shareIntent, 0);
    for (int i = 0; i < resolveInfoS.size(); i++) {
      // Only Twitter's composer activity is used as the Twitter target
      if (shareTargetPackages.get(0)
          .equals(resolveInfoS.get(i).activityInfo.applicationInfo.packageName)) {
        if ("com.twitter.android.composer.ComposerActivity".equals(resolveInfoS.get(i).activityInfo.name)) {
          hasTwitter = true;
          shareTargets.add(resolveInfoS.get(i));
        }
      }

      // Unlike Twitter, every matching activity in the Facebook package is accepted.
      if (shareTargetPackages.get(1)
          .equals(resolveInfoS.get(i).activityInfo.applicationInfo.packageName)) {
        hasFacebook = true;
        shareTargets.add(resolveInfoS.get(i));
      }
    }

    // Keep the Twitter target first
    if (shareTargets.size() > 1) {
      // For example, if the query returns Facebook then Twitter, the list [fb, tw] becomes [tw,
      // fb]. onClick can then always take Twitter at index 0.
      if (shareTargets.get(1).activityInfo.packageName.equals(shareTargetPackages.get(0))) {
        ResolveInfo ri = shareTargets.remove(1);
        shareTargets.add(0, ri);
      }
    }
  }

  private void setupShareOptions() {
    // One weight slot for each app target plus two for clipboard and more; with both apps
    // installed, the weight sum is 4.
    mShareSysLayout.setWeightSum(shareTargets.size() + 2);
    // Twitter Share
    if (hasTwitter) {
      mShareTwitterLayout.setVisibility(View.VISIBLE);
      mShareTwitterImageView.setOnClickListener(this);
      mShareTwitterImageView.setImageResource(R.drawable.ic_share_twitter);
      mShareTwitterTextView.setText(R.string.fragment_share_bottom_share_twitter_title);
    }

    // Facebook Share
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

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_share_bottom_list, container, false);
    ButterKnife.bind(this, v);

    // selectedIds is created before any listener that reads it is attached, and it starts empty
    // for each new view.
    selectedIds = new ArrayList<>();
    mSendBtn.setOnClickListener(sendClickListener);
    // Lifts SearchView's default maximum width so the box can stretch across the dialog.
    mSearchView.setMaxWidth(Integer.MAX_VALUE);

    mSearchView.setOnQueryTextListener(searchQueryListener);
    mSearchView.setOnQueryTextFocusChangeListener(searchFocusListener);

    friends = ((ProfileActivity) activity).getFriends();

    // 配置朋友
    if (friends == null || friends.size() == 0) {
      mShareFriendsRecyclerView.setVisibility(View.GONE);
      mSearchView.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
    } else {
      mShareFriendsRecyclerView.setVisibility(View.VISIBLE);
      LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
      mShareFriendsRecyclerView.setLayoutManager(layoutManager);
      mShareFriendsRecyclerView.setItemAnimator(new DefaultItemAnimator());
      friendsAdapter = new FriendsAdapter(friends);
      friendsAdapter.setItemClickListener(friendClickListener);
      mShareFriendsRecyclerView.setAdapter(friendsAdapter);
      mEmptyView.setVisibility(View.GONE);
    }

    // 配置原生分享
    setupShareOptions();

    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    // Anchors the dialog to the bottom center of the screen, giving the bottom-sheet position.
    params.gravity = Gravity.CENTER | Gravity.BOTTOM;
    getDialog().getWindow().setAttributes(params);
    return v;
  }

  @Override public void onClick(View v) {
    ActivityInfo info;
    Intent shareTarget;
    ComponentName cn;

    switch (v.getId()) {
      case R.id.share_twitter_image:
        // The Twitter target sits first because loadShareTargets reorders it there.
        info = shareTargets.get(0).activityInfo;
        cn = new ComponentName(info.applicationInfo.packageName, info.name);
        // Works on a clone so that setting a component does not pin shareIntent itself, which the
        // clipboard and more options still use unchanged.
        shareTarget = (Intent) shareIntent.clone();
        shareTarget.setComponent(cn);
        startActivityForResult(shareTarget, 100);
        break;

      case R.id.share_fb_image:
        // With both apps found, the list size equals the two package names and Facebook is at
        // index 1; with only Facebook found, it is at index 0.
        info = shareTargets.get(shareTargets.size() == shareTargetPackages.size() ? 1 : 0).activityInfo;
        cn = new ComponentName(info.applicationInfo.packageName, info.name);
        shareTarget = (Intent) shareIntent.clone();
        shareTarget.setComponent(cn);
        startActivityForResult(shareTarget, 100);
        break;

      case R.id.share_clipboard_image:
        ClipData clip = ClipData.newPlainText("text", shareIntent.getStringExtra(Intent.EXTRA_TEXT));
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(activity, getString(R.string.activity_share_broadcast_clipboard_toast_copy_success), Toast.LENGTH_SHORT)
            .show();
        break;

      case R.id.share_more_image:
        // Sends the intent without a component, so the system offers every app that can receive
        // it.
        startActivityForResult(shareIntent, 100);
        break;

      default:
        startActivityForResult(shareIntent, 100);
        break;
    }
    // Runs after every branch, so the dialog closes as soon as any share option is tapped.
    dismiss();
  }

  private class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<User> friends;
    private AdapterView.OnItemClickListener itemClickListener;

    public FriendsAdapter(List<User> friends) {
      // A null list becomes an empty one, so getItemCount and onBindViewHolder never dereference
      // null.
      this.friends = friends == null ? new ArrayList<User>() : friends;
    }

    public List<User> getFriends() {
      return friends;
    }

    public void setFriends(List<User> friends) {
      // Only swaps the list; the caller must notify the adapter afterwards, as searchQueryListener
      // does.
      this.friends = friends;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.fragment_share_bottom_item_friends, parent, false);
      return new FriendViewHolder(v);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
      final User user = friends.get(position);
      FriendViewHolder h = (FriendViewHolder) holder;

      Picasso.with(activity).load(user.avatar.medium_url).placeholder(R.drawable.person_image_empty).fit().into(h.avatarView);
      h.displayNameView.setText(user.display_name);
      h.userNameView.setText(user.username);
      // The check overlay follows the User's isChecked flag, which the click listener toggles
      // before calling notifyItemChanged.
      h.selectView.setVisibility(user.isChecked ? View.VISIBLE : View.GONE);

      if (itemClickListener != null) {
        h.rootView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Reads the holder's position at click time rather than the bound position, so clicks
            // stay correct after items move; the parent argument is null because there is no
            // AdapterView here.
            itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
          }
        });
      }
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
      this.itemClickListener = itemClickListener;
    }

    @Override public int getItemCount() {
      return friends.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
      public View rootView;
      public ImageView avatarView;
      public View selectView;
      public TextView displayNameView;
      public TextView userNameView;

      /**
       * Looks up the child views once per holder so that onBindViewHolder does not have to search
       * the item view each time.
       */
      public FriendViewHolder(View v) {
        super(v);

        rootView = v;
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        selectView = rootView.findViewById(R.id.select_friends);
        displayNameView = (TextView) rootView.findViewById(R.id.display_name);
        userNameView = (TextView) rootView.findViewById(R.id.user_name);
      }
    }
  }
}
