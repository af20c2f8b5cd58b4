/*
 * Adds PinnedSectionListView's pinned-section query to the merged adapter. A position is mapped to
 * its child the same way as in the base class, and that child is asked.
 */
package tv.shou.android.base;

import android.widget.ListAdapter;

import tv.shou.android.widget.PinnedSectionListView;

public class PinnedSectionMergeAdapter extends MergeAdapter implements PinnedSectionListView.PinnedSectionAdapter {

    @Override
    public boolean isPinnedSection(int position) {
        boolean result = false;

        // Every child reached before the matching one must implement PinnedSectionAdapter, or an
        // IllegalStateException is thrown even though the position lies in a later child. A
        // position past the total count returns false.
        for (ListAdapter adapter : getAdapters()) {
            int size = adapter.getCount();
            if (adapter instanceof PinnedSectionListView.PinnedSectionAdapter) {
                PinnedSectionListView.PinnedSectionAdapter pinnedSectionAdapter =
                        (PinnedSectionListView.PinnedSectionAdapter) adapter;
                if (position < size) {
                    result = pinnedSectionAdapter.isPinnedSection(position);
                    break;
                }
            } else {
                throw new IllegalStateException(
                        "the ListAdapter piece need implements PinnedSectionListView.PinnedSectionListAdapter.");
            }

            position -= size;
        }

        return result;
    }
}
