/*
 * Speeds up findViewById for a parent by storing the found children in a SparseArray kept as the
 * parent's tag. Repeat lookups of the same id then skip the view-tree search.
 */
package tv.shou.android.util;

import android.util.SparseArray;
import android.view.View;

/*
 * Caches child view lookups in the parent's tag.
 */
public final class ViewCache {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View parent, int id) {
        // The tag must be null or a SparseArray of views. Any other tag makes this cast fail.
        SparseArray<View> holder = (SparseArray<View>) parent.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            parent.setTag(holder);
        }
        View childView = holder.get(id);
        // An id that is not found is stored as null, so it is searched for again on the next call.
        if (childView == null) {
            childView = parent.findViewById(id);
            holder.put(id, childView);
        }

        return (T) childView;
    }
}
