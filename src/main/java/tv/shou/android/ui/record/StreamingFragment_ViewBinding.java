/*
 * Connects StreamingFragment's @BindView fields to views in its inflated layout and later clears
 * them. The constructor looks up each id in the source view and casts it to the field's type, with
 * the quoted field name used in the error when a required view is missing or has the wrong type.
 * unbind nulls every field and may run only once.
 */
package tv.shou.android.ui.record;

import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.CircleButton;
import tv.shou.android.widget.CircleImageButton;

public class StreamingFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the bindings as already cleared.
   */
  private StreamingFragment target;

  public StreamingFragment_ViewBinding(StreamingFragment target, View source) {
    this.target = target;

    target.mStopBtn = Utils.findRequiredViewAsType(source, R.id.stop, "field 'mStopBtn'", CircleButton.class);
    target.mChronometer = Utils.findRequiredViewAsType(source, R.id.chronometer, "field 'mChronometer'", Chronometer.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    // Fields typed as plain View are looked up without a type check.
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mCameraLayout = Utils.findRequiredView(source, R.id.camera_layout, "field 'mCameraLayout'");
    target.mChatLayout = Utils.findRequiredView(source, R.id.chat_layout, "field 'mChatLayout'");
    target.mPopMsgLayout = Utils.findRequiredView(source, R.id.pop_msg_layout, "field 'mPopMsgLayout'");
    target.mCameraButton = Utils.findRequiredViewAsType(source, R.id.camera, "field 'mCameraButton'", CircleImageButton.class);
    target.mChatButton = Utils.findRequiredViewAsType(source, R.id.chat, "field 'mChatButton'", CircleImageButton.class);
    target.mPopMsgButton = Utils.findRequiredViewAsType(source, R.id.pop_msg, "field 'mPopMsgButton'", CircleImageButton.class);
    target.mPrivacyButton = Utils.findRequiredViewAsType(source, R.id.privacy, "field 'mPrivacyButton'", CircleImageButton.class);
    target.mCirclePanelView = Utils.findRequiredViewAsType(source, R.id.circle_panel, "field 'mCirclePanelView'", LinearLayout.class);
    target.mUrlView = Utils.findRequiredViewAsType(source, R.id.url, "field 'mUrlView'", TextView.class);
  }

  @Override
  public void unbind() {
    StreamingFragment target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding references to the views it was bound to.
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
