/*
 * Stand-in for the NGL screen-capture engine's MediaOutput (the engine is not in this repo): the
 * settings of one encoded output, held for the engine.
 */
package io.vec.ngl.media;

public class MediaOutput {
    private int width;
    private int height;
    private int bitrate;
    private int rotation;
    private int encodingEngine;
    private boolean swapUV;
    private int format;

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVideoBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setEncodingEngine(int encodingEngine) {
        this.encodingEngine = encodingEngine;
    }

    public void setSwapUV(boolean swapUV) {
        this.swapUV = swapUV;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
