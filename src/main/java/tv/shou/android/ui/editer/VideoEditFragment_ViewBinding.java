/*
 * Connects a VideoEditFragment to its inflated layout. The constructor assigns the six required
 * views into the fragment's fields and routes debounced clicks on back, rotate and send to onBack,
 * rotating and onSendClick. It keeps those three clickable views so unbind can remove their
 * listeners. unbind clears everything once and throws on a second call.
 */
package tv.shou.android.ui.editer;

import android.view.TextureView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.SpeedImageView;
import tv.shou.android.widget.VideoTimelinePlayView;

public class VideoEditFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; a null here means the binding has already been cleared.
   */
  private VideoEditFragment target;

  /**
   * These view references exist only so unbind can detach the listeners set in the constructor.
   */
  private View viewBack;

  private View viewRotate;

  private View viewSend;

  public VideoEditFragment_ViewBinding(final VideoEditFragment target, View source) {
    this.target = target;

    View view;
    // A lookup fails with an exception naming the field if source lacks the id.
    target.mPlayerLayout = Utils.findRequiredView(source, R.id.player_layout, "field 'mPlayerLayout'");
    target.mTextureView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mTextureView'", TextureView.class);
    target.mTimelinePlayView = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTimelinePlayView'", VideoTimelinePlayView.class);
    target.mToolBar = Utils.findRequiredView(source, R.id.action_bar_container, "field 'mToolBar'");
    target.mShadow = Utils.findRequiredView(source, R.id.shadow, "field 'mShadow'");
    target.mSpeedIv = Utils.findRequiredViewAsType(source, R.id.speed, "field 'mSpeedIv'", SpeedImageView.class);
    view = Utils.findRequiredView(source, R.id.action_back, "method 'onBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.rotate, "method 'rotating'");
    viewRotate = view;
    // Debouncing suppresses a second tap that arrives before the first is handled, so one tap adds
    // only one 90-degree turn.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rotating();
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
    VideoEditFragment target = this.target;
    // A repeated unbind throws here instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayerLayout = null;
    target.mTextureView = null;
    target.mTimelinePlayView = null;
    target.mToolBar = null;
    target.mShadow = null;
    target.mSpeedIv = null;

    // Removing listeners first stops the views from keeping the captured fragment reachable.
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewRotate.setOnClickListener(null);
    viewRotate = null;
    viewSend.setOnClickListener(null);
    viewSend = null;
  }
}
