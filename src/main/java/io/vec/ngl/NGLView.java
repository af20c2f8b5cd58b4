package io.vec.ngl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import io.vec.util.DebugLog;

/**
 * SurfaceTexture-backed view that registers its surface with an NGLContext and forwards surface
 * callbacks to a {@link SurfaceListener}.
 */
public class NGLView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * The state values are ordered so that state >= STATE_AVAILABLE means a surface exists. A size
     * change implies the surface is available, so the numeric order must be kept.
     */
    private static int STATE_DESTROYED = 0;
    private static int STATE_AVAILABLE = 1;
    private static int STATE_SIZE_CHANGED = 2;
    private int state = STATE_DESTROYED;
    /**
     * The value 0 means no id is registered, and releaseSurfaceId only unregisters ids above 0.
     */
    private int surfaceId = 0;
    private NGLContext nglContext;
    private Surface surface;
    private SurfaceListener listener;
    private int width, height;

    public NGLView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public NGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Binds to a listener that consumes surface callbacks, and the context the surface is registered with.
     * If the surface already exists, the listener is notified right away.
     *
     * @param listener   receiver of the surface callbacks
     * @param nglContext context to register the surface with
     */
    public synchronized void bind(SurfaceListener listener, NGLContext nglContext) {
        DebugLog.log("NGLView", "bindToListener(%s, %s)", listener, nglContext);
        this.listener = listener;
        // The old id is released before nglContext is overwritten, because releaseSurfaceId
        // unregisters from whatever context the field still holds.
        if (this.nglContext != nglContext) {
            // if we are in another nglContext the old surfaceId is invalid, release it.
            releaseSurfaceId();
        }
        this.nglContext = nglContext;
        // A listener bound after the texture appeared gets the callbacks it missed, in the order
        // the system delivers them: available first, then size changed.
        if (state >= STATE_AVAILABLE) {
            // surface already exists: register it and notify the new listener immediately.
            if (surfaceId == 0)
                acquireSurfaceId();
            this.listener.onSurfaceAvailable(getSurfaceTexture(), width, height);
            if (state == STATE_SIZE_CHANGED)
                this.listener.onSurfaceSizeChanged(getSurfaceTexture(), width, height);
        }
    }

    /**
     * Unbinds the current listener, and stops registering with the current nglContext, if any.
     */
    public synchronized void unbind() {
        DebugLog.log("NGLView", "unbind()");
        // release any surfaceId, then unlink listener and context
        releaseSurfaceId();
        nglContext = null;
        listener = null;
    }

    /**
     * This getter is not synchronized, and it returns 0 while no surface is registered.
     */
    public int getSurfaceId() {
        return surfaceId;
    }

    private void releaseSurfaceId() {
        // Without a context or an id this does nothing, so repeated calls do no harm.
        if (nglContext != null && surfaceId > 0) {
            nglContext.unregisterSurface(surfaceId);
            surfaceId = 0;
        }
    }

    private void acquireSurfaceId() {
        // Without a context the surface stays unregistered and surfaceId is left as is. A later
        // bind registers it.
        if (nglContext != null)
            surfaceId = nglContext.registerSurface(surface);
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        DebugLog.log("NGLView", "onSurfaceTextureAvailable(%s, %d,  %d)", surfaceTexture, width, height);
        this.width = width;
        this.height = height;
        state = STATE_AVAILABLE;
        // The Surface wraps the texture so it can be registered with the context. It is released
        // in onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);
        acquireSurfaceId();
        if (listener != null)
            listener.onSurfaceAvailable(surfaceTexture, width, height);
    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        DebugLog.log("NGLView", "onSurfaceTextureSizeChanged(%s, %d,  %d)", surfaceTexture, width, height);
        this.width = width;
        this.height = height;
        // Recording the size change lets a later bind replay onSurfaceSizeChanged after
        // onSurfaceAvailable.
        state = STATE_SIZE_CHANGED;
        if (listener != null)
            listener.onSurfaceSizeChanged(surfaceTexture, width, height);
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        DebugLog.log("NGLView", "onSurfaceTextureDestroyed(%s)", surfaceTexture);
        state = STATE_DESTROYED;
        // The listener hears of the destruction before the id and the Surface are released, so it
        // can stop using them while they are still valid.
        if (listener != null)
            listener.onSurfaceDestroyed(surfaceTexture);
        // release and unlink any surfaceId we had
        releaseSurfaceId();
        surface.release();
        // the texture may now be released by the system
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public interface SurfaceListener {
        public void onSurfaceDestroyed(SurfaceTexture surface);

        public void onSurfaceAvailable(SurfaceTexture surface, int width, int height);

        public void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height);
    }
}
