/*
 * Stand-in for ExoPlayer 2's FixedTrackSelection (ExoPlayer is not served here): a selection of
 * one track.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/**
 * Unlike ExoPlayer's, whose factory rejects a track count other than one, this stub's factory
 * takes the first track unchecked.
 */
public final class FixedTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        public Factory() {
        }

        /**
         * tracks must hold exactly one track.
         */
        @Override
        public FixedTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new FixedTrackSelection(group, tracks[0]);
        }
    }

    private final TrackGroup group;
    private final int track;

    public FixedTrackSelection(TrackGroup group, int track) {
        this.group = group;
        this.track = track;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public int getIndexInTrackGroup(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        return track;
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }
}
