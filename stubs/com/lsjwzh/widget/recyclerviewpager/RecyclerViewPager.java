/*
 * Stand-in for lsjwzh's RecyclerViewPager (com.lsjwzh.widget.recyclerviewpager, not on Maven
 * Central): a RecyclerView whose items are pages the size of the view. A drag that is let go
 * settles on the nearest page; a fling moves on by one page, or, when single-page flings are off,
 * by as many pages as the fling's speed times the fling factor carries. Listeners are told each
 * time the page shown changes, also after scrollToPosition has been laid out.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    /**
     * Told the page shown before and the page shown now.
     */
    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final List<OnPageChangedListener> onPageChangedListeners = new ArrayList<>();

    /**
     * How far a fling carries, in seconds of its speed: the distance is the speed in pixels per
     * second times this factor.
     */
    private float flingFactor = 0.15f;
    private boolean singlePageFling;

    /**
     * The page shown when the pager last came to rest.
     */
    private int currentPosition;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingFactor(float flingFactor) {
        this.flingFactor = flingFactor;
    }

    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        onPageChangedListeners.add(listener);
    }

    /**
     * Jumps to the page without scrolling through the ones between. Listeners hear of the change
     * once the page has been laid out.
     */
    @Override
    public void scrollToPosition(final int position) {
        super.scrollToPosition(position);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getAdapter() != null && position >= 0 && position < getAdapter().getItemCount()) {
                    changePage(position);
                }
            }
        });
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || getAdapter() == null || getChildCount() == 0) {
            return super.fling(velocityX, velocityY);
        }
        boolean vertical = layoutManager.canScrollVertically();
        int velocity = vertical ? velocityY : velocityX;
        int pageSize = vertical ? getHeight() : getWidth();
        if (velocity == 0 || pageSize == 0) {
            return super.fling(velocityX, velocityY);
        }
        int pages = 1;
        if (!singlePageFling) {
            pages = Math.max(1, Math.round(Math.abs(velocity) * flingFactor / pageSize));
        }
        // A page partly scrolled towards the fling counts as the first page moved.
        int start = nearestPosition();
        View startView = layoutManager.findViewByPosition(start);
        if (startView != null) {
            int offset = vertical ? startView.getTop() - getPaddingTop()
                    : startView.getLeft() - getPaddingLeft();
            if ((velocity > 0 && offset < 0) || (velocity < 0 && offset > 0)) {
                pages--;
            }
        }
        int target = start + (velocity > 0 ? pages : -pages);
        smoothScrollToPage(target);
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null || getChildCount() == 0) {
            return;
        }
        int position = nearestPosition();
        View view = getLayoutManager().findViewByPosition(position);
        boolean vertical = getLayoutManager().canScrollVertically();
        int offset = 0;
        if (view != null) {
            offset = vertical ? view.getTop() - getPaddingTop() : view.getLeft() - getPaddingLeft();
        }
        // At either end the content may not scroll far enough to line the page up.
        boolean canAlign = vertical ? canScrollVertically(Integer.signum(offset))
                : canScrollHorizontally(Integer.signum(offset));
        if (offset != 0 && canAlign) {
            // Settles on the nearest page; the change is told when that scroll comes to rest.
            smoothScrollToPage(position);
        } else {
            changePage(position);
        }
    }

    /**
     * The page whose start edge is closest to the pager's start edge.
     */
    private int nearestPosition() {
        boolean vertical = getLayoutManager().canScrollVertically();
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(vertical ? child.getTop() - getPaddingTop()
                    : child.getLeft() - getPaddingLeft());
            int position = getChildAdapterPosition(child);
            if (position != NO_POSITION && distance < bestDistance) {
                best = position;
                bestDistance = distance;
            }
        }
        return best == NO_POSITION ? currentPosition : best;
    }

    private void smoothScrollToPage(int position) {
        int last = getAdapter().getItemCount() - 1;
        position = Math.max(0, Math.min(position, last));
        View view = getLayoutManager().findViewByPosition(position);
        if (view == null) {
            smoothScrollToPosition(position);
            return;
        }
        int offset = getLayoutManager().canScrollVertically() ? view.getTop() - getPaddingTop()
                : view.getLeft() - getPaddingLeft();
        if (offset == 0) {
            // Already in place, so no scroll will come to rest to tell the change.
            changePage(position);
        } else if (getLayoutManager().canScrollVertically()) {
            smoothScrollBy(0, offset);
        } else {
            smoothScrollBy(offset, 0);
        }
    }

    private void changePage(int position) {
        if (position == currentPosition) {
            return;
        }
        int oldPosition = currentPosition;
        currentPosition = position;
        for (OnPageChangedListener listener : new ArrayList<>(onPageChangedListeners)) {
            listener.OnPageChanged(oldPosition, position);
        }
    }
}
