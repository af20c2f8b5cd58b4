/*
 * Stand-in for the NGL engine's NGLEngine (the engine is not in this repo, and it drives the
 * camera, a device): the one recorder that VideoCamera runs. It keeps its preview view, output,
 * source and state as they are set, but captures and encodes nothing and writes no file.
 */
package io.vec.ngl;

import java.util.Map;

import io.vec.ngl.media.MediaSource;

/**
 * Set up the preview, output and source, prepare, then start, pause and stop.
 */
public class NGLEngine {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_PAUSED = 3;

    private static NGLEngine instance;

    private NGLView previewView;
    private String outputPath;
    private Map<String, String> headers;
    private MediaSource mediaSource;
    private int state = STATE_IDLE;

    public static synchronized NGLEngine getInstance() {
        if (instance == null) {
            instance = new NGLEngine();
        }
        return instance;
    }

    public void setPreviewView(NGLView previewView) {
        this.previewView = previewView;
    }

    /**
     * The file or address written to, and the headers sent with it.
     */
    public void setOutput(String outputPath, Map<String, String> headers) {
        this.outputPath = outputPath;
        this.headers = headers;
    }

    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public synchronized void prepare() {
        state = STATE_PREPARED;
    }

    public synchronized void start() {
        state = STATE_STARTED;
    }

    public synchronized void pause() {
        state = STATE_PAUSED;
    }

    public synchronized void stop() {
        state = STATE_IDLE;
    }
}
