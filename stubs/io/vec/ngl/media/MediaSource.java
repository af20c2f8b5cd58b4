/*
 * Stand-in for the NGL engine's MediaSource (the engine is not in this repo): the device's camera
 * and microphone as the engine's source; it opens neither.
 */
package io.vec.ngl.media;

public class MediaSource {

    /** The default source: the camera and the microphone. */
    public static MediaSource create() {
        return new MediaSource();
    }
}
