/*
 * Copies views from an inflated layout into VideoPlayerFragment's fields. bind finds each id with
 * findRequiredView and, where the field's type is narrower than View, casts it with castView,
 * while unbind sets the same fields back to null. ButterKnife.bind in the fragment's onCreateView
 * drives this binder, so every id listed here must exist in the layout it inflates.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class VideoPlayerFragment$$ViewBinder<T extends com.zenmelix.shou.VideoPlayerFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so a layout without one of these ids makes binding fail instead of
   * leaving the field null. The quoted text names the field so that such a failure says which one
   * it was.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.video_view, "field 'mTextureView'");
    // Cast to the field's declared TextureView type; a view of another type under this id fails
    // here rather than at first use.
    target.mTextureView = finder.castView(view, R.id.video_view, "field 'mTextureView'");
    view = finder.findRequiredView(source, R.id.panel, "field 'mWholePanel'");
    // The field is declared as plain View, so it is stored as found and needs no castView.
    target.mWholePanel = view;
    view = finder.findRequiredView(source, R.id.controllers, "field 'mControllers'");
    target.mControllers = view;
    view = finder.findRequiredView(source, R.id.info_panel, "field 'mInfoPanel'");
    target.mInfoPanel = view;
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = view;
    view = finder.findRequiredView(source, R.id.seek_bar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.seek_bar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.title, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.start_text, "field 'mStartText'");
    target.mStartText = finder.castView(view, R.id.start_text, "field 'mStartText'");
    view = finder.findRequiredView(source, R.id.end_text, "field 'mEndText'");
    target.mEndText = finder.castView(view, R.id.end_text, "field 'mEndText'");
    view = finder.findRequiredView(source, R.id.play_replay, "field 'mRePlay'");
    target.mRePlay = finder.castView(view, R.id.play_replay, "field 'mRePlay'");
    view = finder.findRequiredView(source, R.id.error, "field 'mErrorText'");
    target.mErrorText = finder.castView(view, R.id.error, "field 'mErrorText'");
    view = finder.findRequiredView(source, R.id.live, "field 'mLiveView'");
    target.mLiveView = finder.castView(view, R.id.live, "field 'mLiveView'");
    view = finder.findRequiredView(source, R.id.rotate, "field 'mRotateView'");
    target.mRotateView = finder.castView(view, R.id.rotate, "field 'mRotateView'");
    view = finder.findRequiredView(source, R.id.show_msg, "field 'mShowMsgView'");
    target.mShowMsgView = finder.castView(view, R.id.show_msg, "field 'mShowMsgView'");
    view = finder.findRequiredView(source, R.id.more, "field 'mMoreView'");
    target.mMoreView = finder.castView(view, R.id.more, "field 'mMoreView'");
    view = finder.findRequiredView(source, R.id.fullscreen, "field 'mFullscreenBtn'");
    target.mFullscreenBtn = finder.castView(view, R.id.fullscreen, "field 'mFullscreenBtn'");
    view = finder.findRequiredView(source, R.id.video_thumbnail, "field 'mThumbnailView'");
    target.mThumbnailView = finder.castView(view, R.id.video_thumbnail, "field 'mThumbnailView'");
    view = finder.findRequiredView(source, R.id.direct_msg, "field 'mDirectMsg'");
    target.mDirectMsg = finder.castView(view, R.id.direct_msg, "field 'mDirectMsg'");
  }

  /**
   * Nulls exactly the eighteen fields bind sets, in the same order, so the fragment no longer
   * refers to the old views once they are gone.
   */
  @Override public void unbind(T target) {
    target.mTextureView = null;
    target.mWholePanel = null;
    target.mControllers = null;
    target.mInfoPanel = null;
    target.mLoading = null;
    target.mSeekBar = null;
    target.mTitleView = null;
    target.mStartText = null;
    target.mEndText = null;
    target.mRePlay = null;
    target.mErrorText = null;
    target.mLiveView = null;
    target.mRotateView = null;
    target.mShowMsgView = null;
    target.mMoreView = null;
    target.mFullscreenBtn = null;
    target.mThumbnailView = null;
    target.mDirectMsg = null;
  }
}
