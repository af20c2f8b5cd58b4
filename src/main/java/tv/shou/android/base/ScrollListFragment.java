/*
 * Reports list scroll direction to an optional ScrollListener from two sources: raw touch moves on
 * the list and changes of the first visible row. onCreate computes the touch threshold, and
 * onViewCreated installs both listeners after the base class has set up the list. Both sources can
 * fire during the same gesture, so the listener may receive repeated calls in one direction.
 */
package tv.shou.android.base;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import tv.shou.android.util.DisplayUtils;

/**
 * A {@link PullListFragment} that tracks scroll events
 * <p/>
 */
public abstract class ScrollListFragment<T> extends PullListFragment<T> {
	private ScrollListener scrollListener;
	/**
	 * Saved when scrolling comes to rest (state 0, SCROLL_STATE_IDLE) and readable by subclasses.
	 */
	protected int firstVisiblePosition;

	public interface ScrollListener {
		void onScrollDown();
		void onScrollUp();
	}
	
	private int lastFirstVisibleItem;
	private int touchSlop;
	private float touchStartY = 0;
	private float lastTouchY = 0;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// minimum upward drag distance before a scroll-up is reported
		touchSlop = DisplayUtils.dpToPx(100.0F);
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupListeners();
	}

	private void setupListeners() {
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (mListView.getChildCount() > 0) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN: {
							touchStartY = event.getY();
							lastTouchY = event.getY();
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							float currentY = event.getY();
							// Downward movement reports at once, while upward movement reports
							// only past touchSlop from the touch-down point. For example, with
							// touchSlop at 300 px and touch-down at y=800, y=550 reports nothing
							// and y=480 reports scroll-up.
							if (currentY > lastTouchY) {
								if (scrollListener != null) scrollListener.onScrollDown();
							} else if (touchStartY-currentY > touchSlop) {
								if (scrollListener != null) scrollListener.onScrollUp();
							}
							lastTouchY = currentY;
							break;
						}
					}
				}
				// Returning false keeps the list's own scrolling working.
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == 0) firstVisiblePosition = mListView.getFirstVisiblePosition();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// A larger first visible index means content moved up, reported as scroll-up;
				// equal indexes report nothing.
				if(firstVisibleItem > lastFirstVisibleItem) {
					if (scrollListener != null) scrollListener.onScrollUp();
				} else if(firstVisibleItem < lastFirstVisibleItem) {
					if (scrollListener != null) scrollListener.onScrollDown();
				}
				lastFirstVisibleItem = firstVisibleItem;
			}
		});
	}
}
