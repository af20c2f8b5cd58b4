/*
 * Stand-in for ExoPlayer 2's TrackSelection (ExoPlayer is not served here): the tracks of one group
 * that a renderer may play, and the one it plays now.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {

    interface Factory {

        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    TrackGroup getTrackGroup();

    int length();

    /**
     * The index in the group of the selection's track at index.
     */
    int getIndexInTrackGroup(int index);

    /**
     * The index in this selection of the track played now.
     */
    int getSelectedIndex();
}
