/*
 * Pull-to-refresh list that leaves room at the top for a header owned by its activity. When the
 * attached activity implements HeaderCallback, the fragment sizes a non-selectable placeholder
 * header row to the callback's height and offsets the progress and empty views. It also forwards
 * each list scroll, together with the subclass's getScrollOffset, and each swipe-layout touch to
 * the callback. The callback is held from onAttach until onDetach.
 */
package tv.shou.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import tv.shou.android.R;

public abstract class HeaderListFragment<T> extends PullListFragment<T> {
	protected View headerPlaceholder;
	protected HeaderCallback callback;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without a callback none of the header setup runs, so the list gets no placeholder row.
		if (getActivity() instanceof HeaderCallback && callback != null) {
			setProgressTopMargin(callback.getHeaderHeight());
			// The empty view is offset by half the header height using integer division; for
			// example, a 301 px header gives 150 px.
			setEmptyTopMargin(callback.getHeaderHeight() / 2);
			getListView().setHeaderDividersEnabled(false);
			headerPlaceholder = LayoutInflater.from(getActivity())
					.inflate(R.layout.profile_header_placeholder, getListView(), false);
			headerPlaceholder.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, callback.getHeaderHeight()));
			getListView().addHeaderView(headerPlaceholder, null, false);
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) { }

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					callback.onListScrolled(getScrollOffset(), view, headerPlaceholder);
				}
			});

			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						callback.onHeaderTouch(event);
						v.performClick();
						// Returning false leaves the touch unconsumed, so the swipe layout still
						// handles its own gestures.
						return false;
					}
				});
			}
		}
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof HeaderCallback) {
			try {
				callback = (HeaderCallback) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
			}
		}
	}

	@Override public void onDetach() {
		super.onDetach();
		callback = null;
	}

	public interface HeaderCallback {
		int getHeaderHeight();
		void onListScrolled(int height, AbsListView listView, View headerView);
		void onHeaderTouch(MotionEvent event);
	}

	public abstract int getScrollOffset();
}
