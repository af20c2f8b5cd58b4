/*
 * Stand-in for ExoPlayer 2's MappingTrackSelector (ExoPlayer is not served here): maps the groups
 * to renderers, then applies the renderers that are switched off and the selections forced on a
 * renderer's groups. With no renderer capabilities to ask, the stand-in maps every group to the
 * first renderer.
 */
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public abstract class MappingTrackSelector extends TrackSelector {

    /**
     * A selection forced on one group of a renderer.
     */
    public static final class SelectionOverride {

        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }

        public TrackSelection createTrackSelection(TrackGroupArray groups) {
            return factory.createTrackSelection(groups.get(groupIndex), tracks);
        }
    }

    /**
     * The groups mapped to each renderer at the last selection.
     */
    public static final class MappedTrackInfo {

        /**
         * The number of renderers.
         */
        public final int length;

        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides =
            new SparseArray<>();
    private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();

    private MappedTrackInfo currentMappedTrackInfo;

    /**
     * Null until the player has selected tracks.
     */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (rendererDisabledFlags.get(rendererIndex) == disabled) {
            return;
        }
        rendererDisabledFlags.put(rendererIndex, disabled);
        invalidate();
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return rendererDisabledFlags.get(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
            SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        if (overrides == null) {
            overrides = new HashMap<>();
            selectionOverrides.put(rendererIndex, overrides);
        }
        if (overrides.containsKey(groups) && overrides.get(groups) == override) {
            return;
        }
        overrides.put(groups, override);
        invalidate();
    }

    /**
     * Null when no selection is forced on these groups of the renderer.
     */
    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides != null ? overrides.get(groups) : null;
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        if (overrides == null || overrides.isEmpty()) {
            return;
        }
        selectionOverrides.remove(rendererIndex);
        invalidate();
    }

    @Override
    public final TrackSelectionArray selectTracks(int[] rendererTrackTypes,
            TrackGroupArray trackGroups) {
        int rendererCount = rendererTrackTypes.length;
        TrackGroupArray[] rendererTrackGroupArrays = new TrackGroupArray[rendererCount];
        for (int i = 0; i < rendererCount; i++) {
            rendererTrackGroupArrays[i] = i == 0 ? trackGroups : TrackGroupArray.EMPTY;
        }

        TrackSelection[] selections = selectTracks(rendererTrackTypes, rendererTrackGroupArrays);
        for (int i = 0; i < rendererCount; i++) {
            if (rendererDisabledFlags.get(i)) {
                selections[i] = null;
            } else {
                SelectionOverride override = getSelectionOverride(i, rendererTrackGroupArrays[i]);
                if (override != null) {
                    selections[i] = override.createTrackSelection(rendererTrackGroupArrays[i]);
                }
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroupArrays);
        return new TrackSelectionArray(selections);
    }

    /**
     * Selects a track for each renderer from the groups mapped to it, or null for none.
     */
    protected abstract TrackSelection[] selectTracks(int[] rendererTrackTypes,
            TrackGroupArray[] rendererTrackGroupArrays);
}
