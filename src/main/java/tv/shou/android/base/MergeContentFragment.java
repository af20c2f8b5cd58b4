/*
 * List screen built on a merge adapter over a pinned-section list view, with pull-to-refresh, a
 * progress container, an empty view and an error container with a retry button. onCreateView
 * inflates the layout and binds the views, and onViewCreated then wires up the swipe layout and
 * the list listeners. The touch and scroll listeners share position state and report direction to
 * an optional ScrollListener. showLoading and showError switch which containers are visible. Event
 * bus registration comes from EventBusFragment.
 */
package tv.shou.android.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.widget.MultiSwipeRefreshLayout;
import tv.shou.android.widget.PinnedSectionListView;

public class MergeContentFragment<T> extends EventBusFragment implements SwipeRefreshLayout.OnRefreshListener {
   
    @BindView(android.R.id.list) protected PinnedSectionListView mListView;
    @BindView(R.id.retry_btn) TextView mRetryView;

    @BindView(R.id.progress_container) LinearLayout mProgressContainer;
    @BindView(R.id.content_container) FrameLayout mContentContainer;
    @BindView(R.id.swipe_layout) MultiSwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.error_text) TextView mErrorView;
    @BindView(android.R.id.empty) TextView mEmptyView;
    @BindView(R.id.error_container) LinearLayout mErrorContainer;

    private MergeContentFragment.ErrorCallback errorCallback;
    private ScrollListFragment.ScrollListener scrollListener;
    /**
     * showLoading reveals the progress container only while this is true.
     */
    protected boolean isLoading;
    /**
     * Updated to the first visible position whenever scrolling comes to rest.
     */
    @SuppressWarnings("FieldCanBeLocal") private int scrollPosition;
    protected MergeAdapter adapter = new PinnedSectionMergeAdapter();

    public interface ErrorCallback {
        void onError();
    }

    /**
     * Shared listener state: the last first-visible row that onScroll saw, and the Y coordinates
     * at touch-down and at the previous move event.
     */
    private int lastFirstVisibleItem;
    private int touchSlop;
    private float touchStartY = 0;
    private float lastTouchY = 0;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // minimum upward drag distance before a scroll-up is reported
        touchSlop = DisplayUtils.dpToPx(100.0F);
    }

    public void setScrollListener(ScrollListFragment.ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void setupListViewListeners() {
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Direction is tracked only while the list has rows on screen.
                if (mListView.getChildCount() > 0) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            touchStartY = event.getY();
                            lastTouchY = event.getY();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float currentY = event.getY();
                            // Any downward movement since the last event reports scroll-down at
                            // once, but scroll-up needs the finger to be more than touchSlop above
                            // the touch-down point. For example, with touchSlop at 300 px, a drag
                            // from y=900 to y=650 reports nothing, while reaching y=590 reports
                            // scroll-up, as does each further upward move event.
                            if (currentY > lastTouchY) {
                                if (scrollListener != null) scrollListener.onScrollDown();
                            } else if (touchStartY - currentY > touchSlop) {
                                if (scrollListener != null) scrollListener.onScrollUp();
                            }
                            lastTouchY = currentY;
                            break;
                        }
                    }
                }
                // Returning false lets the list view still scroll on this touch.
                return false;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is AbsListView.SCROLL_STATE_IDLE, so the position is saved only once scrolling
                // stops.
                if (scrollState == 0) scrollPosition = mListView.getFirstVisiblePosition();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A larger first visible index means content moved up, reported as scroll-up;
                // calls where the first row is unchanged report nothing.
                if (firstVisibleItem > lastFirstVisibleItem) {
                    if (scrollListener != null) scrollListener.onScrollUp();
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    if (scrollListener != null) scrollListener.onScrollDown();
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merge_content_list, container, false);
        // Binding here fills the @BindView fields before onViewCreated uses them.
        ButterKnife.bind( this, view );
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        setupListViewListeners();
    }

    @Override public void onRefresh() { }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    protected void showLoading() {
        // Progress shows only when a load is flagged and the views are bound; the empty view is
        // hidden either way.
        if (isLoading && mListView != null && mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) mEmptyView.setVisibility(View.GONE);
    }

    protected void showError(Throwable exception) {
        if (errorCallback != null) errorCallback.onError();
        if (mProgressContainer != null) mProgressContainer.setVisibility(View.GONE);
        // Stops any pull-to-refresh spinner that is still running.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
        // An adapter count other than 1 keeps the list shown and hides the empty and error views;
        // a count of 1, or no adapter, switches to the empty or error state.
        if (mListView.getAdapter() != null && mListView.getAdapter().getCount() != 1) {
            mListView.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mContentContainer.setVisibility(View.VISIBLE);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
                mErrorContainer.setVisibility(View.GONE);
            }
            // An exception takes precedence over the empty view: the error container replaces the
            // whole content area.
            if (exception != null && mErrorContainer != null) {
                mErrorContainer.setVisibility(View.VISIBLE);
                mContentContainer.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setEmptyText(int resId) {
        if (mEmptyView != null) mEmptyView.setText(resId);
    }

    public void setEmptyDrawable(int drawableId) {
        if (mEmptyView != null) mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    public void setRetryListener(View.OnClickListener retryListener) {
        if (mRetryView != null) mRetryView.setOnClickListener(retryListener);
    }

    public void hideError() {
        if (mErrorContainer != null) mErrorContainer.setVisibility(View.GONE);
    }

}
