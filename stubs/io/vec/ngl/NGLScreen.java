/*
 * Stand-in for the NGL screen-capture engine's NGLScreen (the engine is not in this repo): the
 * screen source that the workers capture from. Preparing it makes it ready and available at once;
 * no native capture service runs, so nothing is captured and it never dies.
 */
package io.vec.ngl;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

/**
 * The screen source: prepared once, released when the worker service quits.
 */
public class NGLScreen {

    /** Told on the main thread when prepare() has finished. */
    public interface Callback {
        void onReady();

        void onFailed();
    }

    private static volatile boolean ready;
    private static IBinder.DeathRecipient deathRecipient;

    /** The stand-in screen works on every device. */
    public static boolean isSupported() {
        return true;
    }

    /** The stand-in has no root access, so it patches no audio driver either. */
    public static boolean isRooted() {
        return false;
    }

    public static boolean patchAudioDriver(Context context) {
        return false;
    }

    public static boolean restoreAudioDriver() {
        return false;
    }

    public static boolean isReady() {
        return ready;
    }

    /** Whether the screen source is up, so a worker can capture from it. */
    public static boolean isAvailable() {
        return ready;
    }

    /**
     * Makes the screen ready, then tells the callback on the main thread.
     */
    public static void prepare(Context context, final Callback callback) {
        ready = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReady();
            }
        });
    }

    /** Takes the screen down; a later prepare() brings it up again. */
    public static void release() {
        ready = false;
        deathRecipient = null;
    }

    /**
     * Links the recipient to the screen service, which must be up.
     */
    public static void linkToDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException {
        if (!ready) {
            throw new RemoteException("NGLScreen is not available");
        }
        deathRecipient = recipient;
    }
}
