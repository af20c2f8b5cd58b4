/*
 * Base fragment whose back handling the hosting ToolbarActivity queries, and which offers a
 * transformer that moves reactive work off the main thread. It also implements java.util.Observer
 * with an empty update, so subclasses can be registered with a java.util.Observable.
 */
package tv.shou.android.base;

import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Observable;
import java.util.Observer;

public class BackHandlingFragment extends RxFragment implements Observer {

    @Override
    public void update(Observable o, Object data) {
    }

    /**
     * Declining by default lets the activity move on to the next fragment or to its own back
     * handling.
     */
    public boolean onBackPressed() {
        // return true if back has been handled
        return false;
    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread.
     */
    public final <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(io.reactivex.Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

}
