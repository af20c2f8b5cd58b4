/*
 * Stand-in for com.common.base.ui.support.BaseFragment (a base library not served here): a support
 * Fragment with RxLifecycle's lifecycle binding and the transformers its subclasses compose with.
 */
package com.common.base.ui.support;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Base fragment. bindToLifecycle(), transformer() and getTransformer() end a subscription at the
 * lifecycle event that matches the one it was made in (one made in onViewCreated ends in
 * onDestroyView); scheduler() and applySchedulers() subscribe on the io scheduler and deliver on
 * the main thread.
 */
public class BaseFragment extends RxFragment {

    /**
     * The same transformer as bindToLifecycle().
     */
    public final <T> LifecycleTransformer<T> transformer() {
        return bindToLifecycle();
    }

    /**
     * The same transformer as bindToLifecycle().
     */
    public final <T> LifecycleTransformer<T> getTransformer() {
        return bindToLifecycle();
    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread.
     */
    public final <T> ObservableTransformer<T, T> scheduler() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * The same transformer as scheduler().
     */
    public final <T> ObservableTransformer<T, T> applySchedulers() {
        return scheduler();
    }
}
