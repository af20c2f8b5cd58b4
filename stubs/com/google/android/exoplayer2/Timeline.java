/*
 * Stand-in for ExoPlayer 2's Timeline (ExoPlayer is not served here): the periods of the media a
 * player has prepared. The stand-in has periods only, no windows.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {

    /**
     * The timeline of a player with nothing prepared.
     */
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getPeriodCount() {
            return 0;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            throw new IndexOutOfBoundsException();
        }
    };

    /**
     * One period of the media.
     */
    public static final class Period {

        public Object id;
        public Object uid;
        public int windowIndex;
        /**
         * C.TIME_UNSET while the duration is not known.
         */
        public long durationUs;

        private long positionInWindowUs;

        public Period set(Object id, Object uid, int windowIndex, long durationUs,
                long positionInWindowUs) {
            this.id = id;
            this.uid = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            return this;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }

        /**
         * Where the period starts relative to its window.
         */
        public long getPositionInWindowMs() {
            return C.usToMs(positionInWindowUs);
        }
    }

    public final boolean isEmpty() {
        return getPeriodCount() == 0;
    }

    public abstract int getPeriodCount();

    public final Period getPeriod(int periodIndex, Period period) {
        return getPeriod(periodIndex, period, false);
    }

    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);
}
