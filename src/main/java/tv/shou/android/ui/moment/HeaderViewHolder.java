/*
 * Holds a section header whose root view is the title.
 */
package tv.shou.android.ui.moment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView title;

    public HeaderViewHolder(View itemView) {
        super(itemView);

        // Requires the header layout's root to be a TextView.
        this.title = (TextView) itemView;
    }
}
