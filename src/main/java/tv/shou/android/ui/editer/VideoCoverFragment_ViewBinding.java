/*
 * Connects a VideoCoverFragment to its inflated layout. The constructor looks up each required
 * view by id and assigns it into the fragment's fields. It attaches debounced click listeners that
 * forward to onBack, done, onBackground and onSendClick, and keeps those four clickable views so
 * unbind can detach them. unbind clears the target and every assigned field, and a second call
 * throws IllegalStateException.
 */
package tv.shou.android.ui.editer;

import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.MagicTextView;
import tv.shou.android.widget.VideoTimelineView;

public class VideoCoverFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already cleared.
   */
  private VideoCoverFragment target;

  /**
   * Kept only so unbind can remove the listener attached to this view; viewDone,
   * viewTextActionMode and viewSend serve the same purpose.
   */
  private View viewBack;

  private View viewDone;

  private View viewTextActionMode;

  private View viewSend;

  public VideoCoverFragment_ViewBinding(final VideoCoverFragment target, View source) {
    this.target = target;

    View view;
    // Each findRequiredView lookup fails with an exception naming the field if the id is absent
    // from source, so the layout must contain every id used below.
    target.mPlayerLayout = Utils.findRequiredView(source, R.id.player_layout, "field 'mPlayerLayout'");
    target.mTextureView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mTextureView'", TextureView.class);
    target.mTimelineView = Utils.findRequiredViewAsType(source, R.id.timeLine, "field 'mTimelineView'", VideoTimelineView.class);
    target.mStatusBar = Utils.findRequiredView(source, R.id.action_bar_container, "field 'mStatusBar'");
    target.mShadow = Utils.findRequiredView(source, R.id.shadow, "field 'mShadow'");
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", MagicTextView.class);
    target.mTitleBar = Utils.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleLayout = Utils.findRequiredView(source, R.id.title_layout, "field 'mTitleLayout'");
    target.mTextColorRecycler = Utils.findRequiredViewAsType(source, R.id.text_colors, "field 'mTextColorRecycler'", RecyclerView.class);
    target.mColorLayout = Utils.findRequiredView(source, R.id.colorLayout, "field 'mColorLayout'");
    view = Utils.findRequiredView(source, R.id.action_back, "method 'onBack'");
    viewBack = view;
    // The debouncing listener suppresses a repeat click that arrives before the previous one was
    // handled, then calls the fragment method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.done, "method 'done'");
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.done();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_action_mode, "method 'onBackground'");
    viewTextActionMode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // castParam hands the clicked view to onBackground as an ImageButton and fails if the
        // text_action_mode view is some other type.
        target.onBackground(Utils.castParam(v, "doClick", 0, "onBackground", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_send, "method 'onSendClick'");
    viewSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClick();
      }
    });
  }

  @Override
  public void unbind() {
    VideoCoverFragment target = this.target;
    // A second unbind call throws here instead of touching fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayerLayout = null;
    target.mTextureView = null;
    target.mTimelineView = null;
    target.mStatusBar = null;
    target.mShadow = null;
    target.mTitle = null;
    target.mTitleBar = null;
    target.mTitleLayout = null;
    target.mTextColorRecycler = null;
    target.mColorLayout = null;

    // Listeners are removed before the references are dropped, because each anonymous listener
    // captures the fragment.
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewDone.setOnClickListener(null);
    viewDone = null;
    viewTextActionMode.setOnClickListener(null);
    viewTextActionMode = null;
    viewSend.setOnClickListener(null);
    viewSend = null;
  }
}
