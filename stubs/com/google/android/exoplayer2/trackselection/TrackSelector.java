/*
 * Stand-in for ExoPlayer 2's TrackSelector (ExoPlayer is not served here): chooses the tracks that
 * a player's renderers play. In the stand-in, renderers are given by their track types.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    /**
     * Told when the selections made before no longer hold, so the player selects again.
     */
    public interface InvalidationListener {

        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    /**
     * Called by the player that uses this selector.
     */
    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    public abstract TrackSelectionArray selectTracks(int[] rendererTrackTypes,
            TrackGroupArray trackGroups);

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
