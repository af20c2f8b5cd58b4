/*
 * Decides a SwipeRefreshLayout's pull-to-refresh from several child views chosen by id. It reports
 * that content can still scroll up unless some shown child is already at its top.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param ids The ids of the child views whose scroll state decides
     * whether the refresh gesture may start.
     */
    public void setSwipeableChildren(int... ids) {
        assert ids != null;
        swipeableChildren = new View[ids.length];
        for(int i = 0; i < ids.length; i++) {
            // findViewById searches this layout's subtree at call time, so it must be called after
            // the children exist. An id with no match leaves a null entry.
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /**
     * 任一可见子View不能向上滚动时返回false，否则返回true
     */
    @Override
    public boolean canChildScrollUp() {
        // With no registered children this returns true, so the refresh gesture never starts. For
        // example, one shown list that is already at its top gives false and allows a refresh.
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            for (View view : swipeableChildren) {
                // findViewById可能返回null
                if (view != null && view.isShown() && !canViewScrollUp(view)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean canViewScrollUp(View view) {
        // Direction -1 asks whether the view can scroll toward its top.
        return ViewCompat.canScrollVertically(view, -1);
    }
}
