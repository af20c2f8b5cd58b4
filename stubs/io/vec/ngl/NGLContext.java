/*
 * Stand-in for the NGL screen-capture engine's NGLContext (the engine is not in this repo): the
 * context that output surfaces are registered with. Registered surfaces get ids from 1 up; nothing
 * is drawn on them.
 */
package io.vec.ngl;

import android.util.SparseArray;
import android.view.Surface;

/**
 * Holds the surfaces registered by id.
 */
public class NGLContext {
    private final SparseArray<Surface> surfaces = new SparseArray<>();
    private int lastId = 0;

    /**
     * @return the surface's id, above 0
     */
    public synchronized int registerSurface(Surface surface) {
        surfaces.put(++lastId, surface);
        return lastId;
    }

    public synchronized void unregisterSurface(int surfaceId) {
        surfaces.remove(surfaceId);
    }
}
