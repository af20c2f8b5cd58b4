/*
 * Connects LiveFragment's six view fields to the views found by id in its inflated layout, and
 * clears them again. The constructor looks up and casts each view, failing with a message that
 * names the field if one is missing or of the wrong type. unbind nulls every field and drops the
 * target, so calling it twice throws.
 */
package tv.shou.android.ui.record;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class LiveFragment_ViewBinding implements Unbinder {
  private LiveFragment target;

  public LiveFragment_ViewBinding(LiveFragment target, View source) {
    this.target = target;

    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleText'", EditText.class);
    target.mAppText = Utils.findRequiredViewAsType(source, R.id.app, "field 'mAppText'", EditText.class);
    target.mBroadcastTypeText = Utils.findRequiredViewAsType(source, R.id.broadcast_type, "field 'mBroadcastTypeText'", EditText.class);
    target.mSettingView = Utils.findRequiredViewAsType(source, R.id.setting, "field 'mSettingView'", ImageButton.class);
    target.mBroadcastText = Utils.findRequiredViewAsType(source, R.id.btn_text, "field 'mBroadcastText'", TextView.class);
    target.mBroadcastBtn = Utils.findRequiredViewAsType(source, R.id.broadcast, "field 'mBroadcastBtn'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    LiveFragment target = this.target;
    // The target is null only after an earlier unbind, which makes a repeated call an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mAppText = null;
    target.mBroadcastTypeText = null;
    target.mSettingView = null;
    target.mBroadcastText = null;
    target.mBroadcastBtn = null;
  }
}
