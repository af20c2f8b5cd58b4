package tv.shou.android.widget.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import tv.shou.android.widget.header.AdapterCallback;
import tv.shou.android.widget.sticky.decor.StickyHeaderDecoration;
import tv.shou.android.widget.sticky.measure.HeaderMeasurer;
import tv.shou.android.widget.sticky.orientation.LinearOrientation;
import tv.shou.android.widget.sticky.orientation.OrientationProvider;

/**
 * Section headers for a list with a LinearLayoutManager, taken from an AdapterCallback. Room is
 * made before the first row of each section and its header drawn there; the header of the
 * section at the top of the list stays stuck to the top until the next header pushes it away.
 * Header views are made once per header id and kept: call onDataChanged when the adapter's data
 * changes so they are made again.
 */
public class AdapterDecoration extends RecyclerView.ItemDecoration {

    private final AdapterCallback<? extends RecyclerView.ViewHolder> adapter;
    private final OrientationProvider orientation = new LinearOrientation();
    private final StickyHeaderDecoration renderer = new StickyHeaderDecoration(orientation);
    private final HeaderMeasurer measurer = new HeaderMeasurer();
    private final Map<Long, View> headers = new HashMap<>();
    private final Rect margins = new Rect();

    public AdapterDecoration(AdapterCallback<? extends RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
    }

    /** Drops the kept header views; they are made and bound again when next needed. */
    public void onDataChanged() {
        headers.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || !hasNewHeader(position)) {
            return;
        }
        View header = getHeader(parent, position);
        measurer.measure(margins, header);
        if (isVertical(parent)) {
            outRect.top = header.getHeight() + margins.top + margins.bottom;
        } else {
            outRect.left = header.getWidth() + margins.left + margins.right;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        int childCount = parent.getChildCount();
        boolean vertical = isVertical(parent);
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            boolean newHeader = hasNewHeader(position);
            boolean sticky = i == 0;
            if (!sticky && !newHeader) {
                continue;
            }
            View header = getHeader(parent, position);
            measurer.measure(margins, header);

            Rect offset = new Rect();
            if (vertical) {
                offset.left = parent.getPaddingLeft() + margins.left;
                int top = child.getTop() - header.getHeight() - margins.bottom;
                if (sticky) {
                    // A row in the middle of its section has its header at the top edge; a
                    // section's first row keeps its header above it until that scrolls off.
                    int edge = parent.getPaddingTop() + margins.top;
                    top = newHeader ? Math.max(top, edge) : edge;
                    int limit = nextHeaderStart(parent, i, true);
                    if (top + header.getHeight() + margins.bottom > limit) {
                        top = limit - header.getHeight() - margins.bottom;
                    }
                }
                offset.top = top;
            } else {
                offset.top = parent.getPaddingTop() + margins.top;
                int left = child.getLeft() - header.getWidth() - margins.right;
                if (sticky) {
                    int edge = parent.getPaddingLeft() + margins.left;
                    left = newHeader ? Math.max(left, edge) : edge;
                    int limit = nextHeaderStart(parent, i, false);
                    if (left + header.getWidth() + margins.right > limit) {
                        left = limit - header.getWidth() - margins.right;
                    }
                }
                offset.left = left;
            }
            renderer.drawHeader(parent, canvas, header, offset);
        }
    }

    /**
     * Where the room before the next section's header begins, after the child at index; the far
     * end of the list when no later visible row starts a section.
     */
    private int nextHeaderStart(RecyclerView parent, int index, boolean vertical) {
        Rect nextMargins = new Rect();
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && hasNewHeader(position)) {
                View header = getHeader(parent, position);
                measurer.measure(nextMargins, header);
                if (vertical) {
                    return child.getTop() - header.getHeight() - nextMargins.bottom - nextMargins.top;
                }
                return child.getLeft() - header.getWidth() - nextMargins.right - nextMargins.left;
            }
        }
        return Integer.MAX_VALUE / 2;
    }

    /** The first row, and every row whose header id differs from the row before, starts a section. */
    private boolean hasNewHeader(int position) {
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private boolean isVertical(RecyclerView parent) {
        return orientation.getOrientation(parent) == LinearLayoutManager.VERTICAL;
    }

    /**
     * The header view of the section holding position: made and bound by the adapter the first
     * time, then kept, and measured to the list's inner width (or height).
     */
    private View getHeader(RecyclerView parent, int position) {
        long id = adapter.getHeaderId(position);
        View header = headers.get(id);
        if (header == null) {
            header = createAndBind(adapter, parent, position).itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            headers.put(id, header);
        }
        measure(parent, header);
        return header;
    }

    private static <VH extends RecyclerView.ViewHolder> VH createAndBind(
            AdapterCallback<VH> adapter, RecyclerView parent, int position) {
        VH holder = adapter.createHeaderViewHolder(parent);
        adapter.bindHeaderViewHolder(holder, position);
        return holder;
    }

    private void measure(RecyclerView parent, View header) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        Rect headerMargins = new Rect();
        measurer.measure(headerMargins, header);
        int widthSpec;
        int heightSpec;
        if (isVertical(parent)) {
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            widthSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    headerMargins.left + headerMargins.right, lp.width);
            heightSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lp.height);
        } else {
            int height = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            widthSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lp.width);
            heightSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                    headerMargins.top + headerMargins.bottom, lp.height);
        }
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
