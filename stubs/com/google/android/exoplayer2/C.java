/*
 * Stand-in for ExoPlayer 2's C (ExoPlayer is not served here): the constants the stand-in uses.
 */
package com.google.android.exoplayer2;

public final class C {

    /**
     * A time that is not known or not set.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TRACK_TYPE_VIDEO = 2;

    /** Kinds of media, as Util.inferContentType tells them. */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }

    /**
     * Converts microseconds to milliseconds, keeping TIME_UNSET as it is.
     */
    public static long usToMs(long timeUs) {
        return timeUs == TIME_UNSET ? TIME_UNSET : (timeUs / 1000);
    }
}
