/*
 * Finds the three row views of a cash list holder and stores them in its fields, failing at
 * construction if any is missing or of the wrong type. unbind() clears them again and may run only
 * once per binding.
 */
package tv.shou.android.ui.billing;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class ShouCashFragment$ListHolder_ViewBinding implements Unbinder {
    private ShouCashFragment.ListHolder target;

    public ShouCashFragment$ListHolder_ViewBinding(ShouCashFragment.ListHolder target, View source) {
        this.target = target;

        target.shouCashCount = Utils.findRequiredViewAsType(source, R.id.shoucash_item_count, "field 'shouCashCount'", TextView.class);
        target.shouCashImageView = Utils.findRequiredViewAsType(source, R.id.shoucash_item_img, "field 'shouCashImageView'", ImageView.class);
        target.shouCashMoney = Utils.findRequiredViewAsType(source, R.id.shoucash_item_money, "field 'shouCashMoney'", TextView.class);
    }

    @Override
    public void unbind() {
        ShouCashFragment.ListHolder target = this.target;
        // A second unbind finds target already null and throws instead of clearing the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.shouCashCount = null;
        target.shouCashImageView = null;
        target.shouCashMoney = null;
    }
}
