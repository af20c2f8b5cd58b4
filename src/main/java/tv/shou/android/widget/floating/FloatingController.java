package tv.shou.android.widget.floating;

import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;

/**
 * The one frame clock of the floating bubble. While started it ticks on every display frame and
 * moves each active RingView on by the time since the last frame; stopped, the rings stand still.
 * Used from the main thread only.
 */
public class FloatingController {

    private static FloatingController instance;

    private final List<RingView> rings = new ArrayList<>();
    private boolean running;
    private long lastFrameNanos;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) {
                return;
            }
            long elapsedMs = lastFrameNanos == 0 ? 0 : (frameTimeNanos - lastFrameNanos) / 1000000L;
            lastFrameNanos = frameTimeNanos;
            // A copy, since a ring may leave the list while it is being moved.
            for (RingView ring : new ArrayList<>(rings)) {
                ring.advance(elapsedMs);
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    private FloatingController() {
    }

    public static FloatingController getInstance() {
        if (instance == null) {
            instance = new FloatingController();
        }
        return instance;
    }

    /** Starts ticking; does nothing while already started. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    void addRing(RingView ring) {
        if (!rings.contains(ring)) {
            rings.add(ring);
        }
    }

    void removeRing(RingView ring) {
        rings.remove(ring);
    }
}
