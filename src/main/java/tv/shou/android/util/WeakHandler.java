package tv.shou.android.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its target only through a weak reference. Subclasses fetch the target with
 * get() and must handle null once it has been collected.
 */
public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> ref;

    public WeakHandler(T target) {
        // Binds to the Looper of the thread that creates it.
        super();
        ref = new WeakReference<>(target);
    }

    public WeakHandler(T target, Looper looper) {
        super(looper);
        ref = new WeakReference<>(target);
    }

    public T get() {
        return ref.get();
    }

}
