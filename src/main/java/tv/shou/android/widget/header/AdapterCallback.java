package tv.shou.android.widget.header;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * What an adapter tells AdapterDecoration about its section headers: rows with the same header id
 * form one section, shown under one header made and bound by the adapter.
 *
 * @param <VH> the header's view holder
 */
public interface AdapterCallback<VH extends RecyclerView.ViewHolder> {

    /** The id of the section that the row at position belongs to. */
    long getHeaderId(int position);

    VH createHeaderViewHolder(ViewGroup parent);

    /** Binds the header of the section that holds the row at position. */
    void bindHeaderViewHolder(VH holder, int position);
}
