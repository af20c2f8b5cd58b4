/*
 * Binds four views of a PrivateBroadcastFragment by id: the select-all box, the top panel, and the
 * setting button with its text. These sit on top of the bindings made by the BaseListFragment
 * parent binding, and are cleared on unbind. The super constructor runs first, so the parent's
 * views are bound before these. A missing view or a wrong view type makes the constructor fail.
 */
package tv.shou.android.ui.record;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.base.BaseListFragment_ViewBinding;

public class ShareWithFriendsActivity$PrivateBroadcastFragment_ViewBinding extends BaseListFragment_ViewBinding {
    private ShareWithFriendsActivity.PrivateBroadcastFragment target;

    public ShareWithFriendsActivity$PrivateBroadcastFragment_ViewBinding(ShareWithFriendsActivity.PrivateBroadcastFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mCheckedTextView = Utils.findRequiredViewAsType(source, R.id.broadcast_all_checked, "field 'mCheckedTextView'", CheckedTextView.class);
        target.mTopPanel = Utils.findRequiredViewAsType(source, R.id.top_panel, "field 'mTopPanel'", LinearLayout.class);
        target.mPrivateSettingText = Utils.findRequiredViewAsType(source, R.id.private_setting_text, "field 'mPrivateSettingText'", TextView.class);
        target.mPrivateSettingBtn = Utils.findRequiredViewAsType(source, R.id.private_setting_btn, "field 'mPrivateSettingBtn'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        ShareWithFriendsActivity.PrivateBroadcastFragment target = this.target;
        // This binding's own fields are nulled before super.unbind. A repeat call throws before
        // reaching the parent's bindings.
        if (target == null) { throw new IllegalStateException("Bindings already cleared."); } else {
            this.target = null;
            target.mCheckedTextView = null;
            target.mTopPanel = null;
            target.mPrivateSettingText = null;
            target.mPrivateSettingBtn = null;
            super.unbind();
            return;
        }
    }
}
