/*
 * Finds each annotated view of ShareBottomFragment by id in the inflated root and assigns it to
 * the matching field, then nulls those fields again on unbind. Each lookup throws with the field's
 * name in the message if the id is absent or, for typed lookups, if the view has a different
 * class.
 */
package tv.shou.android.ui.menu;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

/**
 * Unbinder for ShareBottomFragment.
 */
public class ShareBottomFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; set to null by unbind, which marks the bindings as cleared.
   */
  private ShareBottomFragment target;

  /**
   * Binding happens in the constructor, so every field is set once this object exists; source must
   * be the root that contains every listed id.
   */
  public ShareBottomFragment_ViewBinding(ShareBottomFragment target, View source) {
    this.target = target;

    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mSearchView'", SearchView.class);
    target.mShareFriendsRecyclerView = Utils.findRequiredViewAsType(source, R.id.share_friends_recycler_view, "field 'mShareFriendsRecyclerView'", RecyclerView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
    target.mSendBtn = Utils.findRequiredViewAsType(source, R.id.send_btn, "field 'mSendBtn'", TextView.class);
    target.mShareSysLayout = Utils.findRequiredViewAsType(source, R.id.share_sys_layout, "field 'mShareSysLayout'", LinearLayout.class);
    // Fields declared as plain View need no cast, so the untyped lookup is used.
    target.mShareTwitterLayout = Utils.findRequiredView(source, R.id.share_twitter_layout, "field 'mShareTwitterLayout'");
    target.mShareTwitterImageView = Utils.findRequiredViewAsType(source, R.id.share_twitter_image, "field 'mShareTwitterImageView'", ImageView.class);
    target.mShareTwitterTextView = Utils.findRequiredViewAsType(source, R.id.share_twitter_title, "field 'mShareTwitterTextView'", TextView.class);
    target.mShareFbLayout = Utils.findRequiredView(source, R.id.share_fb_layout, "field 'mShareFbLayout'");
    target.mShareFbImageView = Utils.findRequiredViewAsType(source, R.id.share_fb_image, "field 'mShareFbImageView'", ImageView.class);
    target.mShareFbTextView = Utils.findRequiredViewAsType(source, R.id.share_fb_title, "field 'mShareFbTextView'", TextView.class);
    target.mShareClipboardLayout = Utils.findRequiredView(source, R.id.share_clipboard_layout, "field 'mShareClipboardLayout'");
    target.mShareClipboardImageView = Utils.findRequiredViewAsType(source, R.id.share_clipboard_image, "field 'mShareClipboardImageView'", ImageView.class);
    target.mShareClipboardTextView = Utils.findRequiredViewAsType(source, R.id.share_clipboard_title, "field 'mShareClipboardTextView'", TextView.class);
    target.mShareMoreLayout = Utils.findRequiredView(source, R.id.share_more_layout, "field 'mShareMoreLayout'");
    target.mShareMoreImageView = Utils.findRequiredViewAsType(source, R.id.share_more_image, "field 'mShareMoreImageView'", ImageView.class);
    target.mShareMoreTextView = Utils.findRequiredViewAsType(source, R.id.share_more_title, "field 'mShareMoreTextView'", TextView.class);
    target.mShareTitleView = Utils.findRequiredView(source, R.id.share_title, "field 'mShareTitleView'");
    target.mDividerView = Utils.findRequiredView(source, R.id.divider, "field 'mDividerView'");
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
  }

  /**
   * Works once: the target is cleared before the fields, so a second call throws
   * IllegalStateException instead of touching the fragment again.
   */
  @Override
  public void unbind() {
    ShareBottomFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchView = null;
    target.mShareFriendsRecyclerView = null;
    target.mEmptyView = null;
    target.mSendBtn = null;
    target.mShareSysLayout = null;
    target.mShareTwitterLayout = null;
    target.mShareTwitterImageView = null;
    target.mShareTwitterTextView = null;
    target.mShareFbLayout = null;
    target.mShareFbImageView = null;
    target.mShareFbTextView = null;
    target.mShareClipboardLayout = null;
    target.mShareClipboardImageView = null;
    target.mShareClipboardTextView = null;
    target.mShareMoreLayout = null;
    target.mShareMoreImageView = null;
    target.mShareMoreTextView = null;
    target.mShareTitleView = null;
    target.mDividerView = null;
    target.mLoading = null;
  }
}
