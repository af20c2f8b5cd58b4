/*
 * Binds the share dialog's views into ShareBottomFragment's fields and clears them again. bind
 * looks up each id through the Finder against the source view and assigns the matching field.
 * unbind nulls the same fields, so the two methods must list exactly the same set: a field left
 * out of unbind keeps a view from an old layout, and one left out of bind stays null.
 */
package com.zenmelix.shou;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class ShareBottomFragment$$ViewBinder<T extends ShareBottomFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Called with the inflated dialog layout as source. findRequiredView raises an error that names
   * the field when its id is missing, and castView checks the found view against the field's
   * declared type. So a layout edit that drops or retypes one of these ids fails here, not later
   * as a null or wrong-typed field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mSearchView = (SearchView) finder.castView((View) finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'"), R.id.search_view, "field 'mSearchView'");
    target.mShareFriendsRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.share_friends_recycler_view, "field 'mShareFriendsRecyclerView'"), R.id.share_friends_recycler_view, "field 'mShareFriendsRecyclerView'");
    // The empty-list label is looked up by the platform id android.R.id.empty, not by an id from
    // the app's R class.
    target.mEmptyView = (TextView) finder.castView((View) finder.findRequiredView(source, android.R.id.empty, "field 'mEmptyView'"), android.R.id.empty, "field 'mEmptyView'");
    target.mSendBtn = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.send_btn, "field 'mSendBtn'"), R.id.send_btn, "field 'mSendBtn'");
    // Fields declared as plain View skip castView, because findRequiredView already returns a
    // View.
    target.mDividerTopView = (View) finder.findRequiredView(source, R.id.divider_top, "field 'mDividerTopView'");
    target.mShareSysLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.share_sys_layout, "field 'mShareSysLayout'"), R.id.share_sys_layout, "field 'mShareSysLayout'");
    target.mShareTwitterLayout = (View) finder.findRequiredView(source, R.id.share_twitter_layout, "field 'mShareTwitterLayout'");
    target.mShareTwitterImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.share_twitter_image, "field 'mShareTwitterImageView'"), R.id.share_twitter_image, "field 'mShareTwitterImageView'");
    target.mShareTwitterTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.share_twitter_title, "field 'mShareTwitterTextView'"), R.id.share_twitter_title, "field 'mShareTwitterTextView'");
    target.mShareFbLayout = (View) finder.findRequiredView(source, R.id.share_fb_layout, "field 'mShareFbLayout'");
    target.mShareFbImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.share_fb_image, "field 'mShareFbImageView'"), R.id.share_fb_image, "field 'mShareFbImageView'");
    target.mShareFbTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.share_fb_title, "field 'mShareFbTextView'"), R.id.share_fb_title, "field 'mShareFbTextView'");
    target.mShareClipboardLayout = (View) finder.findRequiredView(source, R.id.share_clipboard_layout, "field 'mShareClipboardLayout'");
    target.mShareClipboardImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.share_clipboard_image, "field 'mShareClipboardImageView'"), R.id.share_clipboard_image, "field 'mShareClipboardImageView'");
    target.mShareClipboardTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.share_clipboard_title, "field 'mShareClipboardTextView'"), R.id.share_clipboard_title, "field 'mShareClipboardTextView'");
    target.mShareMoreLayout = (View) finder.findRequiredView(source, R.id.share_more_layout, "field 'mShareMoreLayout'");
    target.mShareMoreImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.share_more_image, "field 'mShareMoreImageView'"), R.id.share_more_image, "field 'mShareMoreImageView'");
    target.mShareMoreTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.share_more_title, "field 'mShareMoreTextView'"), R.id.share_more_title, "field 'mShareMoreTextView'");
    target.mShareTitleView = (View) finder.findRequiredView(source, R.id.share_title, "field 'mShareTitleView'");
    target.mDividerView = (View) finder.findRequiredView(source, R.id.divider, "field 'mDividerView'");
  }

  /**
   * Nulls every field that bind assigned, so the fragment stops referencing views from a layout
   * that is gone; these fields must not be read again until bind runs on a new view.
   */
  @Override public void unbind(T target) {
    target.mSearchView = null;
    target.mShareFriendsRecyclerView = null;
    target.mEmptyView = null;
    target.mSendBtn = null;
    target.mDividerTopView = null;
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
  }
}
