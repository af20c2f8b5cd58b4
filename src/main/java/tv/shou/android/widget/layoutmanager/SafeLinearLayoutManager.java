package tv.shou.android.widget.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import tv.shou.android.util.Logger;

/**
 * LinearLayoutManager that survives a layout pass over stale positions: when the adapter's data
 * changed without a matching notify, RecyclerView throws IndexOutOfBoundsException ("Inconsistency
 * detected") from layout. Here that pass is logged and skipped, and the next one lays out the
 * current data.
 */
public class SafeLinearLayoutManager extends LinearLayoutManager {

    public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.errorWithThrowable("SafeLinearLayoutManager", e);
        }
    }
}
