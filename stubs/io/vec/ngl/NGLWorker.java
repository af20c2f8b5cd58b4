/*
 * Stand-in for the NGL screen-capture engine's NGLWorker (the engine is not in this repo): a worker
 * that takes its settings and reports start and stop to its listener, but captures and encodes
 * nothing and sends nothing to its address.
 */
package io.vec.ngl;

import android.content.Context;
import android.media.projection.MediaProjection;

import java.util.Map;

import io.vec.ngl.media.MediaOutput;

/**
 * One recording or live cast: set it up, start it, change it while it runs, stop it.
 */
public class NGLWorker {
    private final int engine;
    private Context context;
    private MediaProjection projection;
    private NGLWorkerListener listener;
    private MediaOutput mediaOutput;
    private String url;
    private Map<String, String> headers;
    private int rotation;
    private boolean started;
    private boolean blurred;
    private boolean muted;

    private NGLWorker(int engine) {
        this.engine = engine;
    }

    /**
     * A worker on the given video source engine.
     */
    public static NGLWorker create(int engine) {
        return new NGLWorker(engine);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMediaProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public void setListener(NGLWorkerListener listener) {
        this.listener = listener;
    }

    public void setMediaOutput(MediaOutput mediaOutput) {
        this.mediaOutput = mediaOutput;
    }

    /**
     * The file to record to, or the address to cast to, and the headers sent with it.
     */
    public void setUrl(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public synchronized void start() {
        started = true;
        listener.onStatusChanged(NGLWorkerListener.STATUS_STARTED, 0);
    }

    public synchronized void stop() {
        started = false;
        listener.onStatusChanged(NGLWorkerListener.STATUS_STOPPED, 0);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** Hides the screen in what is sent, until clearScreen(). */
    public void blurScreen() {
        blurred = true;
    }

    public void clearScreen() {
        blurred = false;
    }

    public void muteAudio() {
        muted = true;
    }

    public void resumeAudio() {
        muted = false;
    }

    /**
     * Data sent along with the stream; nothing is sent here.
     */
    public void sendData(byte[] data) {
    }
}
