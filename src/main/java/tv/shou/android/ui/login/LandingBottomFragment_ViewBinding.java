/*
 * Assigns LandingBottomFragment's list view for ButterKnife from the inflated root and clears it
 * on unbind. The lookup fails if android.R.id.list is missing or is not a ListView.
 */
package tv.shou.android.ui.login;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LandingBottomFragment_ViewBinding implements Unbinder {
    private LandingBottomFragment target;

    public LandingBottomFragment_ViewBinding(LandingBottomFragment target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
    }

    @Override
    public void unbind() {
        LandingBottomFragment target = this.target;
        // Calling unbind a second time throws, because target has already been set to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
    }
}
