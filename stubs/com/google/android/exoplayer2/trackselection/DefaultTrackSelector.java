/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (ExoPlayer is not served here): each renderer
 * plays its first group that has tracks, a video renderer adaptively over all of them.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Unlike ExoPlayer's, which weighs renderer capabilities and preferences, this stub takes each
 * renderer's first group with tracks, fixing its first track unless adapting video.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    @Override
    protected TrackSelection[] selectTracks(int[] rendererTrackTypes,
            TrackGroupArray[] rendererTrackGroupArrays) {
        TrackSelection[] selections = new TrackSelection[rendererTrackTypes.length];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            TrackGroupArray groups = rendererTrackGroupArrays[i];
            for (int j = 0; j < groups.length; j++) {
                TrackGroup group = groups.get(j);
                if (group.length == 0) {
                    continue;
                }
                if (rendererTrackTypes[i] == C.TRACK_TYPE_VIDEO
                        && adaptiveTrackSelectionFactory != null && group.length > 1) {
                    int[] tracks = new int[group.length];
                    for (int k = 0; k < tracks.length; k++) {
                        tracks[k] = k;
                    }
                    selections[i] = adaptiveTrackSelectionFactory.createTrackSelection(group, tracks);
                } else {
                    selections[i] = new FixedTrackSelection(group, 0);
                }
                break;
            }
        }
        return selections;
    }
}
