package tv.shou.android.base;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list in one tab of a pager under a header that the activity moves. The list starts with a
 * blank row of the header's height, and each scroll is reported to the activity (the
 * ScrollListener), which moves the header to match.
 */
public abstract class ScrollableFragment<T> extends BaseListFragment<T> {

    /** The activity that holds the header. */
    public interface ScrollListener {
        int getHeaderHeight();

        void onHeaderTouch(MotionEvent event);

        /** footerView is the list's blank row under the header. */
        void onScrolled(int tabIndex, AbsListView view, View footerView);
    }

    private ScrollListener scrollListener;
    private View headerSpace;

    /** The arguments of an app's tab: the app's id and the tab's logical index. */
    protected static Bundle arguments(String appId, int tabIndex) {
        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putInt("tab", tabIndex);
        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        scrollListener = (ScrollListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int tabIndex = getArguments().getInt("tab");
        headerSpace = new View(getActivity());
        headerSpace.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                scrollListener.getHeaderHeight()));
        getListView().addHeaderView(headerSpace, null, false);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollListener.onScrolled(tabIndex, view, headerSpace);
            }
        });
    }

    /**
     * Scrolls the list so that its blank row ends where the header now ends. With the header at its
     * highest, a list already scrolled past the blank row stays where it is.
     */
    public void adjustScroll(int headerTranslation, int minHeaderTranslation) {
        if (mListView == null) {
            return;
        }
        if (headerTranslation == minHeaderTranslation && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }
        getListView().setSelectionFromTop(0, headerTranslation);
    }
}
