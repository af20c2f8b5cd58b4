/*
 * List fragment with pull-to-refresh. It inflates a layout that contains the swipe layout, binds
 * it, and directs its refresh gesture to this fragment. It also stops the spinner whenever the
 * base class's updateViews runs. onRefresh is empty here, so a pull does nothing unless a subclass
 * overrides it.
 */
package tv.shou.android.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.shou.android.R;
import tv.shou.android.widget.MultiSwipeRefreshLayout;

public abstract class PullListFragment<T> extends BaseListFragment<T> implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.swipe_layout) MultiSwipeRefreshLayout mSwipeRefreshLayout;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_list_pull, container, false);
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
    }

    @Override public void onRefresh() { }

    @Override protected void updateViews(Throwable exception) {
        super.updateViews(exception);
        // Stops the spinner on every updateViews call, whatever exception is passed.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
    }

}
