/*
 * Connects the three ShareWithItem rows of a ShareWithFragment to the views with matching ids
 * under a source view, and disconnects them on unbind. The constructor fails if any of the three
 * views is missing or is not a ShareWithItem. unbind clears the fields and can run only once.
 */
package tv.shou.android.ui.record;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.ShareWithItem;

public class ShareWithActivity$ShareWithFragment_ViewBinding implements Unbinder {
    private ShareWithActivity.ShareWithFragment target;

    public ShareWithActivity$ShareWithFragment_ViewBinding(ShareWithActivity.ShareWithFragment target, View source) {
        this.target = target;

        target.mSharePublic = Utils.findRequiredViewAsType(source, R.id.share_public, "field 'mSharePublic'", ShareWithItem.class);
        target.mShareMe = Utils.findRequiredViewAsType(source, R.id.share_me, "field 'mShareMe'", ShareWithItem.class);
        target.mShareFriends = Utils.findRequiredViewAsType(source, R.id.share_friends, "field 'mShareFriends'", ShareWithItem.class);
    }

    @Override
    public void unbind() {
        ShareWithActivity.ShareWithFragment target = this.target;
        // A second unbind finds target already null and throws, so each binding is released
        // exactly once.
        if (target == null) { throw new IllegalStateException("Bindings already cleared."); } else {
            this.target = null;
            target.mSharePublic = null;
            target.mShareMe = null;
            target.mShareFriends = null;
            return;
        }
    }
}
