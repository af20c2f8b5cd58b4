/*
 * Dialog counterpart of the list fragment. It acts as its own ListAdapter, loads items from an
 * RxJava Observable tied to the dialog's lifecycle, and switches among progress, empty, list and
 * error panels inside a dialog with a title and footer. loadData blocks overlapping loads,
 * attaches this adapter on the first result or notifies after that, and updateViews picks a panel
 * from the item count and any error. onViewCreated connects the cancel button to onClick, which
 * dismisses the dialog. Every view is a required binding, so all of them are non-null between
 * binding and unbinding.
 */
package tv.shou.android.base;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import tv.shou.android.R;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.ViewCache;

public abstract class DialogListFragment<T> extends com.trello.rxlifecycle2.components.support.RxAppCompatDialogFragment implements View.OnClickListener, ListAdapter {
    @BindView(R.id.title) TextView mTitleTv;

    @BindView(R.id.progress_container) LinearLayout mProgressContainer;

    @BindView(android.R.id.list) protected AbsListView mListView;

    @BindView(android.R.id.empty) TextView mEmptyView;

    @BindView(R.id.content_container) FrameLayout mContentContainer;

    @BindView(R.id.error_text) TextView mErrorView;
    @BindView(R.id.retry_btn) TextView mRetryView;
    @BindView(R.id.error_container) LinearLayout mErrorContainer;

    @BindView(R.id.horizontalDivider) View mFooterHorizontalDivider;
    @BindView(R.id.footer) RelativeLayout mFooterContainer;
    @BindView(R.id.btnConfirm) Button mConfirmView;
    @BindView(R.id.btnCancel) Button mCancelView;

    private final DataSetObservable dataSetObservable = new DataSetObservable();
    private boolean observerRegistered;

    protected List<T> items = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * showProgress checks this together with firstLoad. No code in this class assigns it, so it
     * stays true.
     */
    private boolean progressEnabled = true;
    /**
     * Set while a subscription waits for its result, so an overlapping loadData call returns
     * early.
     */
    private boolean loading;
    private boolean firstLoad;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Each call also shows the title view, so one call both sets and reveals it.
     */
    public void setTitleText(int resId) {
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText(resId);
    }

    /**
     * Needs the bindings made in onCreateView, which runs before this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mCancelView != null) {
            mCancelView.setOnClickListener(this);
        }
    }

    /**
     * Keeps the footer visible but hides confirm and its divider, so cancel is the footer button
     * still shown.
     */
    public void showFooter() {
        mFooterContainer.setVisibility(View.VISIBLE);
        mConfirmView.setVisibility(View.GONE);
        mFooterHorizontalDivider.setVisibility(View.GONE);
    }


    // Loads the list once at a time; the progress view is only shown before the adapter is attached.
    public void loadData(Observable<List<T>> obs) {
        if (loading || mListView == null) {
            return;
        }

        loading = true;
        firstLoad = mListView != null && mListView.getAdapter() == null;
        showProgress();
        // bindToLifecycle ends the subscription with the dialog's lifecycle. The callbacks touch
        // views, so emissions must arrive on the main thread.
        obs.compose(bindToLifecycle()).subscribe(new Consumer<List<T>>() {

            @Override public void accept(List<T> list) {
                if (list == null) {
                    list = new ArrayList<>(0);
                }

                items = list;
                // The first result attaches this fragment as the adapter, which makes the list
                // view register an observer; later results notify it instead.
                if (mListView instanceof ListView) {
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(DialogListFragment.this);
                    } else {
                        notifyDataChanged();
                    }
                } else if (mListView instanceof GridView) {
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(DialogListFragment.this);
                    } else {
                        notifyDataChanged();
                    }
                }

                loading = false;

                updateViews(null);
            }
        }, new Consumer<Throwable>() {
            // Nothing is emitted here, so items keep their previous contents, and a failed refresh
            // of a non-empty list still shows the old rows.
            @Override public void accept(Throwable throwable) {
                ErrorHandler.handle(throwable);
                loading = false;
                updateViews(throwable);
            }
        });

    }

    /**
     * Progress appears only for a load that starts with no adapter attached; a refresh just hides
     * the empty view.
     */
    protected void showProgress() {
        if (firstLoad && progressEnabled && mListView != null && mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses a panel like the list fragment does, but with no load listener, and it does not make
     * the content container visible for an empty result. For example, 0 items with an error shows
     * the error container, 0 items alone shows the empty view, and any positive count shows the
     * list.
     */
    protected void updateViews(Throwable throwable) {
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.GONE);
        }
        if (getCount() == 0) {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
                mErrorContainer.setVisibility(View.GONE);
            }
            if (throwable != null && mErrorContainer != null) {
                mErrorContainer.setVisibility(View.VISIBLE);
                mContentContainer.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.GONE);
            }
        } else {
            mListView.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.GONE);
        }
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
     * Negative or too-large positions give null.
     */
    @Override public T getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * All rows share id 0 and one view type, so getView may receive any recycled row as
     * convertView.
     */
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
     * This is the only way observers learn of changes made directly to items.
     */
    public void notifyDataChanged() {
        dataSetObservable.notifyChanged();
    }


    public static <T extends View> T findView(View parent, int id) {
        return ViewCache.findCachedView(parent, id);
    }


    /**
     * Only the cancel button is handled; clicks from any other view using this listener do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
        }
    }
}
