package tv.shou.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section on screen pinned to its top while the rows
 * below scroll. The adapter names its header rows through PinnedSectionAdapter (or
 * PinnedSectionListAdapter). The next section's header pushes the pinned one up, and a tap on the
 * pinned header counts as a click on that header row.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Answers, for an adapter position, whether that row is a section header to pin. An adapter
     * may answer under either name: isPinnedSection asks isItemPinned unless overridden.
     */
    public interface PinnedSectionAdapter {
        default boolean isPinnedSection(int position) {
            return isItemPinned(position);
        }

        default boolean isItemPinned(int position) {
            return false;
        }
    }

    /**
     * The same question for adapters that answer it as isItemViewTypePinned(position).
     */
    public interface PinnedSectionListAdapter {
        boolean isItemViewTypePinned(int position);
    }

    private OnScrollListener delegateScrollListener;

    /** The pinned header: a view made by the adapter for listPosition, drawn over the list. */
    private View pinnedView;
    private int pinnedPosition = -1;
    /** Zero, or negative while the next section's header pushes the pinned one up. */
    private int pinnedOffset;

    private ListAdapter observedAdapter;
    private final int touchSlop;
    private MotionEvent pinnedDownEvent;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Positions and header contents may have changed: the header is made again after the
            // next layout.
            clearPinnedView();
        }

        @Override
        public void onInvalidated() {
            clearPinnedView();
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (delegateScrollListener != null) {
                    delegateScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (delegateScrollListener != null) {
                    delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
                updatePinnedView(firstVisibleItem, visibleItemCount);
            }
        });
    }

    /**
     * The list keeps its own scroll listener to move the pinned header; the given one is called
     * from it.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.delegateScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        clearPinnedView();
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header was measured to the old width.
        clearPinnedView();
    }

    private void clearPinnedView() {
        pinnedView = null;
        pinnedPosition = -1;
        pinnedOffset = 0;
        invalidate();
    }

    /**
     * Whether the row at a list position is a header to pin. List positions count header views
     * first, and footer views are never pinned.
     */
    private boolean isPinned(int listPosition) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        int position = listPosition - getHeaderViewsCount();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        if (adapter instanceof PinnedSectionAdapter) {
            return ((PinnedSectionAdapter) adapter).isPinnedSection(position);
        }
        if (adapter instanceof PinnedSectionListAdapter) {
            return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(position);
        }
        return false;
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        if (getAdapter() == null || visibleItemCount == 0 || getChildCount() == 0) {
            if (pinnedView != null) clearPinnedView();
            return;
        }

        // The section of the first visible row is the one whose header is at or above it.
        int sectionPosition = -1;
        for (int i = firstVisibleItem; i >= 0; i--) {
            if (isPinned(i)) {
                sectionPosition = i;
                break;
            }
        }
        // No header above, or the header row itself is still wholly in view: nothing to pin.
        if (sectionPosition < 0
                || (sectionPosition == firstVisibleItem && getChildAt(0).getTop() >= getPaddingTop())) {
            if (pinnedView != null) clearPinnedView();
            return;
        }

        if (pinnedView == null || pinnedPosition != sectionPosition) {
            makePinnedView(sectionPosition);
        }

        // The next visible header pushes the pinned one up as it reaches it.
        pinnedOffset = 0;
        int last = firstVisibleItem + visibleItemCount;
        for (int i = firstVisibleItem + 1; i < last; i++) {
            if (isPinned(i)) {
                View next = getChildAt(i - firstVisibleItem);
                if (next != null) {
                    int bottom = getPaddingTop() + pinnedView.getHeight();
                    if (next.getTop() < bottom) {
                        pinnedOffset = next.getTop() - bottom;
                    }
                }
                break;
            }
        }
        invalidate();
    }

    private void makePinnedView(int listPosition) {
        ListAdapter adapter = getAdapter();
        // The old header view is handed back to the adapter when it is of the same row type.
        View convertView = null;
        if (pinnedView != null
                && adapter.getItemViewType(pinnedPosition) == adapter.getItemViewType(listPosition)) {
            convertView = pinnedView;
        }
        View view = adapter.getView(listPosition, convertView, this);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec;
        if (lp != null && lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        pinnedView = view;
        pinnedPosition = listPosition;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    private boolean isInPinnedView(float x, float y) {
        if (pinnedView == null) return false;
        float top = getPaddingTop() + pinnedOffset;
        return y >= top && y < top + pinnedView.getHeight()
                && x >= getPaddingLeft() && x < getPaddingLeft() + pinnedView.getWidth();
    }

    /**
     * A press on the pinned header is held back from the rows under it. Lifting without moving
     * clicks the header row; moving past the touch slop hands the gesture to the list, which
     * scrolls.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (pinnedDownEvent != null) {
                pinnedDownEvent.recycle();
                pinnedDownEvent = null;
            }
            if (isInPinnedView(ev.getX(), ev.getY())) {
                pinnedDownEvent = MotionEvent.obtain(ev);
                return true;
            }
        }

        if (pinnedDownEvent != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                if (Math.abs(ev.getY() - pinnedDownEvent.getY()) > touchSlop) {
                    MotionEvent down = pinnedDownEvent;
                    pinnedDownEvent = null;
                    super.dispatchTouchEvent(down);
                    down.recycle();
                    return super.dispatchTouchEvent(ev);
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                pinnedDownEvent.recycle();
                pinnedDownEvent = null;
                if (pinnedView != null && isInPinnedView(ev.getX(), ev.getY())) {
                    performItemClick(pinnedView, pinnedPosition,
                            getAdapter().getItemId(pinnedPosition));
                }
                return true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                pinnedDownEvent.recycle();
                pinnedDownEvent = null;
                return true;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
