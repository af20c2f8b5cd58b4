/*
 * Holds one process-wide Otto Bus whose post always delivers on the Android main thread. A post
 * made from any other thread is handed to a main-looper Handler and repeated there, so subscribers
 * run on the main thread, but for those posts only after post has returned.
 */
package tv.shou.android.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Otto EventBus
 *
 */
public final class BusHolder {

    /**
     * Created once when the class loads; getBus() always returns this same instance.
     */
    private static final MainThreadBus bus = new MainThreadBus();

    public static Bus getBus() {
        return bus;
    }

    static class MainThreadBus extends Bus {
        /**
         * Bound to the main looper when it is created, whichever thread constructs the bus.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Off the main thread the event is queued, so post returns before any subscriber
                // has run.
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Calls this same post again, now on the main thread, where it takes the
                        // first branch.
                        post(event);
                    }
                });
            }
        }
    }
}
