/*
 * Binds StreamingFragment's thirteen view fields to views looked up by id in the inflated layout,
 * and clears them again. bind fills the fields, and unbind sets the same fields back to null.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.vec.util.widget.CircleButton;
import io.vec.util.widget.CircleImageButton;

import tv.shou.android.R;

public class StreamingFragment$$ViewBinder<T extends StreamingFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses ButterKnife's required lookup, so a missing id fails the bind. The quoted
   * field name goes into the error message. Fields typed as plain View (root, camera, chat and
   * popup layouts) are assigned without castView, because no narrower cast is needed.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stop, "field 'mStopBtn'");
    target.mStopBtn = finder.castView(view, R.id.stop, "field 'mStopBtn'");
    view = finder.findRequiredView(source, R.id.chronometer, "field 'mChronometer'");
    target.mChronometer = finder.castView(view, R.id.chronometer, "field 'mChronometer'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.title, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mRootView = view;
    view = finder.findRequiredView(source, R.id.camera_layout, "field 'mCameraLayout'");
    target.mCameraLayout = view;
    view = finder.findRequiredView(source, R.id.chat_layout, "field 'mChatLayout'");
    target.mChatLayout = view;
    view = finder.findRequiredView(source, R.id.pop_msg_layout, "field 'mPopMsgLayout'");
    target.mPopMsgLayout = view;
    view = finder.findRequiredView(source, R.id.camera, "field 'mCameraButton'");
    target.mCameraButton = finder.castView(view, R.id.camera, "field 'mCameraButton'");
    view = finder.findRequiredView(source, R.id.chat, "field 'mChatButton'");
    target.mChatButton = finder.castView(view, R.id.chat, "field 'mChatButton'");
    view = finder.findRequiredView(source, R.id.pop_msg, "field 'mPopMsgButton'");
    target.mPopMsgButton = finder.castView(view, R.id.pop_msg, "field 'mPopMsgButton'");
    view = finder.findRequiredView(source, R.id.privacy, "field 'mPrivacyButton'");
    target.mPrivacyButton = finder.castView(view, R.id.privacy, "field 'mPrivacyButton'");
    view = finder.findRequiredView(source, R.id.circle_panel, "field 'mCirclePanelView'");
    target.mCirclePanelView = finder.castView(view, R.id.circle_panel, "field 'mCirclePanelView'");
    view = finder.findRequiredView(source, R.id.url, "field 'mUrlView'");
    target.mUrlView = finder.castView(view, R.id.url, "field 'mUrlView'");
  }

  /**
   * Nulls every field that bind assigns, so the fragment keeps no views after its view is gone. A
   * field added to bind needs a matching line here.
   */
  @Override public void unbind(T target) {
    target.mStopBtn = null;
    target.mChronometer = null;
    target.mTitleView = null;
    target.mRootView = null;
    target.mCameraLayout = null;
    target.mChatLayout = null;
    target.mPopMsgLayout = null;
    target.mCameraButton = null;
    target.mChatButton = null;
    target.mPopMsgButton = null;
    target.mPrivacyButton = null;
    target.mCirclePanelView = null;
    target.mUrlView = null;
  }
}
