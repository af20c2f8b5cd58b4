/*
 * Stand-in for ExoPlayer 2's AdaptiveTrackSelection (ExoPlayer is not served here): plays the best
 * track that the estimated bandwidth allows.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.Arrays;
import java.util.Comparator;

public final class AdaptiveTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public AdaptiveTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        }
    }

    /**
     * The bitrate assumed before the meter has an estimate.
     */
    public static final int DEFAULT_MAX_INITIAL_BITRATE = 800000;
    /**
     * The share of the estimated bandwidth that a track may use.
     */
    public static final float DEFAULT_BANDWIDTH_FRACTION = 0.75f;

    private final TrackGroup group;
    /**
     * Indices in the group, by decreasing bitrate.
     */
    private final int[] tracks;
    private final BandwidthMeter bandwidthMeter;

    public AdaptiveTrackSelection(final TrackGroup group, int[] tracks,
            BandwidthMeter bandwidthMeter) {
        this.group = group;
        this.bandwidthMeter = bandwidthMeter;
        Integer[] sorted = new Integer[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            sorted[i] = tracks[i];
        }
        Arrays.sort(sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.compare(group.getFormat(b).bitrate, group.getFormat(a).bitrate);
            }
        });
        this.tracks = new int[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            this.tracks[i] = sorted[i];
        }
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int length() {
        return tracks.length;
    }

    @Override
    public int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    /**
     * The first track, by decreasing bitrate, that fits the bandwidth, or the lowest. A track of
     * unknown bitrate fits.
     */
    @Override
    public int getSelectedIndex() {
        long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
        long effectiveBitrate = bitrateEstimate == BandwidthMeter.NO_ESTIMATE
                ? DEFAULT_MAX_INITIAL_BITRATE : (long) (bitrateEstimate * DEFAULT_BANDWIDTH_FRACTION);
        for (int i = 0; i < tracks.length; i++) {
            if (group.getFormat(tracks[i]).bitrate <= effectiveBitrate) {
                return i;
            }
        }
        return tracks.length - 1;
    }
}
