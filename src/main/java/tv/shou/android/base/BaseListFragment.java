/*
 * Base fragment that acts as its own ListAdapter for a list or grid view, fills it from an RxJava
 * Observable and switches among progress, content, empty and error panels. loadData allows one
 * subscription at a time, swaps in the emitted list, attaches this fragment as the adapter on the
 * first result or notifies observers after that, and then updateViews picks a panel from the item
 * count and any error. Subclasses supply getView and may change items through the locked helpers.
 * The view fields are bound in onCreateView, so the methods that touch views must run after it.
 */
package tv.shou.android.base;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import tv.shou.android.R;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.ViewCache;

public abstract class BaseListFragment<T> extends EventBusLifecycleFragment implements ListAdapter {
    @BindView(R.id.progress_container) LinearLayout mProgressContainer;

    /**
     * The one binding that must exist. loadData attaches the adapter only when this is a ListView
     * or GridView, so any other AbsListView subclass never receives it.
     */
    @BindView(android.R.id.list) protected AbsListView mListView;

    @BindView(android.R.id.empty) TextView mEmptyView;

    @BindView(R.id.content_container) FrameLayout mContentContainer;

    @BindView(R.id.error_text) TextView mErrorView;
    @BindView(R.id.retry_btn) TextView mRetryView;
    @BindView(R.id.error_container) LinearLayout mErrorContainer;

    private final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * Any register sets this and the first unregister clears it, so only that one unregister
     * reaches dataSetObservable until the next register.
     */
    private boolean observerRegistered;

    /**
     * Backing data for the adapter methods. loadData replaces this reference with each emitted
     * list, so the helpers below change whatever list the last load delivered.
     */
    protected List<T> items = new ArrayList<>();
    /**
     * Only the four mutating helpers take this lock; loadData's swap and the adapter reads do not.
     */
    private final Object lock = new Object();

    private boolean loading;
    /**
     * True when a load starts before any adapter is attached. Only then does showProgress reveal
     * the progress view.
     */
    private boolean firstLoad;
    private LoadListener loadListener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    public void setEmptyText(int resId) {
        if (mEmptyView != null) {
            mEmptyView.setText(resId);
        }
    }

    public void setEmptyIcon(int resId) {
        if (mEmptyView != null) {
            mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        }
    }

    public void setErrorText(int resId) {
        if (mErrorView != null) {
            mErrorView.setText(resId);
        }
    }

    public TextView getErrorView() {
        return mErrorView;
    }

    public void setRetryText(int resId) {
        if (mRetryView != null) {
            mRetryView.setText(resId);
        }
    }

    public void setRetryListener(View.OnClickListener listener) {
        if (mRetryView != null) {
            mRetryView.setOnClickListener(listener);
        }
    }


    /**
     * Makes the content container and its empty view visible and hides the list and progress.
     * Unlike the setters, it does not null-check these four views.
     */
    public void showContent() {
        mContentContainer.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    public void hideError(){
        if (mErrorContainer != null){
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    public void showError() {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.VISIBLE);
        }
        mListView.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * The cast throws ClassCastException when the layout's list is a GridView.
     */
    public ListView getListView() {
        return (ListView) mListView;
    }

    /**
     * Installs new MATCH_PARENT FrameLayout params, so any gravity or other margins from the
     * layout are lost.
     */
    protected void setProgressTopMargin(int topMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = topMargin;
        mProgressContainer.setLayoutParams(params);
    }

    protected void setEmptyTopMargin(int topMargin) {
        if (mEmptyView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mEmptyView.getLayoutParams();
            params.topMargin = topMargin;
            mEmptyView.setLayoutParams(params);
        }
    }

    // Loads the list once at a time; the progress view is only shown before the adapter is attached.
    public void loadData(Observable<List<T>> obs) {
        // While a load is in flight, a second call is dropped, not queued.
        if (loading || mListView == null) {
            return;
        }

        loading = true;
        // This is worked out before subscribing. If an adapter is already attached, a refresh
        // keeps the current rows on screen instead of showing progress.
        firstLoad = mListView.getAdapter() == null;
        showProgress();
        // The callbacks touch views, so the observable must deliver on the main thread. The
        // subscription passes through bindToLifecycle() first.
        obs.compose(bindToLifecycle()).subscribe(new Consumer<List<T>>() {

            @Override public void accept(List<T> list) throws Exception {
                // A null emission counts as an empty result, so getCount and updateViews see zero
                // items.
                if (list == null) {
                    list = new ArrayList<>(0);
                }

                items = list;
                // Setting the adapter makes the list view register its observer; later emissions
                // only notify it. The two branches are the same.
                if (mListView instanceof ListView) {
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(BaseListFragment.this);
                    } else {
                        notifyDataChanged();
                    }
                } else if (mListView instanceof GridView) {
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(BaseListFragment.this);
                    } else {
                        notifyDataChanged();
                    }
                }

                // This is cleared before updateViews, so a loadData call made from the listener's
                // onDone is not rejected.
                loading = false;

                updateViews(null);
            }
        }, new Consumer<Throwable>() {
            // On error, items keep their previous contents. For example, if the last load gave 3
            // items, updateViews sees 3 and keeps the list instead of showing the error panel.
            @Override public void accept(Throwable throwable) throws Exception {
                ErrorHandler.handle(throwable);
                loading = false;
                updateViews(throwable);
            }
        }, new Action() {
            // Also clears the flag when the source completes, which covers a source that completes
            // without emitting.
            @Override public void run() throws Exception {
                loading = false;
            }
        });
    }

    protected void showProgress() {
        if (firstLoad && mListView != null && mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after each result or error. The listener fires first, then progress is hidden and a
     * panel is chosen from getCount. For example, 0 items with a throwable shows the error
     * container, 0 items without one shows the empty view, and any positive count shows the list.
     */
    protected void updateViews(Throwable throwable) {
        if (loadListener != null) {
            loadListener.onDone();
        }
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.GONE);
        }
        if (getCount() == 0) {
            mContentContainer.setVisibility(View.VISIBLE);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
                if (mErrorContainer != null) {
                    mErrorContainer.setVisibility(View.GONE);
                }
            }
            // The error panel replaces the empty view only if the layout has an error container.
            // Otherwise a failed empty load looks like an empty result.
            if (throwable != null && mErrorContainer != null) {
                mErrorContainer.setVisibility(View.VISIBLE);
                mContentContainer.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.GONE);
            }
        } else {
            mListView.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            if (mErrorContainer != null) {
                mErrorContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override public boolean areAllItemsEnabled() {
        return true;
    }

    @Override public boolean isEnabled(int position) {
        return true;
    }

    @Override public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
        observerRegistered = true;
    }

    @Override public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observerRegistered) {
            observerRegistered = false;
            dataSetObservable.unregisterObserver(observer);
        }
    }

    @Override public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Negative or too-large positions return null instead of throwing. For example, position 3 on
     * a 3-item list gives null.
     */
    @Override public T getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Goes through the list view. When header views make it wrap this adapter, its positions count
     * the headers. The cast to T is unchecked.
     */
    public T getItemAt(int position) {
        return (T) mListView.getItemAtPosition(position);
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override public boolean hasStableIds() {
        return false;
    }

    @Override public int getItemViewType(int position) {
        return 0;
    }

    @Override public int getViewTypeCount() {
        return 1;
    }

    @Override public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * This is the only notification after removeItem, addAll or clearItems, because those change
     * items silently.
     */
    public void notifyDataChanged() {
        dataSetObservable.notifyChanged();
    }

    /**
     * Appends in argument order to the current list in place, then notifies. The list from
     * loadData must therefore accept additions.
     */
    protected void addItems(T... newItems) {
        synchronized (lock) {
            List<T> currentList = items;
            for (T item : newItems) {
                currentList.add(item);
            }
            items = currentList;
            notifyDataChanged();
        }
    }

    /**
     * Positions at or past the end are ignored, but a negative one reaches List.remove and throws.
     * Observers are not notified.
     */
    protected void removeItem(int position) {
        synchronized (lock) {
            if (position < items.size()) {
                items.remove(position);
            }
        }
    }

    protected void addAll(Collection<? extends T> newItems) {
        synchronized (lock) {
            items.addAll(newItems);
        }
    }

    protected void clearItems() {
        synchronized (lock) {
            items.clear();
        }
    }

    public interface LoadListener {
        void onDone();
    }

    public static <T extends View> T findView(View parent, int id) {
        return ViewCache.findCachedView(parent, id);
    }

}
