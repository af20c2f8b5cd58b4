/*
 * Stand-in for the NGL screen-capture engine's NGLWorker (the engine is not in this repo): a worker
 * that takes its settings and reports start and stop to its listener, but captures and encodes
 * nothing. A live worker (an rtmp:// address) tells the ingest at that address, on the stand-in
 * server, when its stream starts and stops, over HTTP to the same host, port, path and query with
 * the worker's headers: the ingest opens the cast, whose id is the cast session, and ends it.
 */
package io.vec.ngl;

import android.content.Context;
import android.media.projection.MediaProjection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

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

    /**
     * Starts; a live worker reports the cast session and then the start from its own thread once
     * the ingest has opened the cast, or the failed start.
     */
    public synchronized void start() {
        started = true;
        if (!isLive()) {
            listener.onStatusChanged(NGLWorkerListener.STATUS_STARTED, 0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String castId = new JSONObject(ingest("POST")).getString("id");
                    listener.onCastSessionCreated(castId);
                    listener.onStatusChanged(NGLWorkerListener.STATUS_STARTED, 0);
                } catch (IOException | JSONException e) {
                    started = false;
                    listener.onStatusChanged(NGLWorkerListener.STATUS_START_FAILED, 0);
                }
            }
        }, "NGLWorker").start();
    }

    /**
     * Stops; a live worker reports the stop from its own thread once the ingest has ended the
     * cast, or the failed stop.
     */
    public synchronized void stop() {
        started = false;
        if (!isLive()) {
            listener.onStatusChanged(NGLWorkerListener.STATUS_STOPPED, 0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ingest("DELETE");
                    listener.onStatusChanged(NGLWorkerListener.STATUS_STOPPED, 0);
                } catch (IOException e) {
                    listener.onStatusChanged(NGLWorkerListener.STATUS_STOP_FAILED, 0);
                }
            }
        }, "NGLWorker").start();
    }

    private boolean isLive() {
        return url != null && url.startsWith("rtmp://");
    }

    /** Tells the ingest at the worker's address of the stream, with the worker's headers. */
    private String ingest(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http" + url.substring("rtmp".length())).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try {
            if (connection.getResponseCode() >= 300) {
                throw new IOException("Ingest answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } finally {
            connection.disconnect();
        }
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
