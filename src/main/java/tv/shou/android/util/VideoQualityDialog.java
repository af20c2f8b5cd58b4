/*
 * Builds a bottom sheet for choosing the video track of one ExoPlayer renderer, then applies the
 * choice to a MappingTrackSelector. buildDialog saves the renderer index, track groups, disabled
 * state and current override into fields. The click listener later reads and replaces those
 * fields, so it acts on the renderer of the most recent buildDialog call. Choosing auto clears the
 * renderer's overrides, while any other item installs a fixed override on group 0. Each tap logs
 * an analytics event, and the listener is told only when the chosen item changes.
 */
package tv.shou.android.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;

public class VideoQualityDialog {
    /**
     * A fixed selection keeps playback on exactly the chosen track, with no adaptation inside the
     * override.
     */
    private static final TrackSelection.Factory defaultAdaptation = new FixedTrackSelection.Factory();

    private final MappingTrackSelector selector;
    private MappingTrackSelector.SelectionOverride override;
    private int trackIndex;
    private TrackGroupArray trackGroups;
    private boolean rendererDisabled;

    /**
     * Starts at -1, which is also the auto item's id, so a first tap on auto does not notify the
     * listener.
     */
    private int lastSelectedIndex = -1;

    public interface QualityListener {
        void onChanged();
    }
    private QualityListener listener;

    public VideoQualityDialog(MappingTrackSelector selector, QualityListener listener) {
        this.selector = selector;
        this.listener = listener;
    }

    /**
     * The renderer must have at least one track group, since only group 0 is read.
     */
    public BottomSheet buildDialog(Activity activity, MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        trackIndex = rendererIndex;
        trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        rendererDisabled = selector.getRendererDisabled(rendererIndex);
        override = selector.getSelectionOverride(rendererIndex, trackGroups);
        BottomSheet.Builder abuilder = new BottomSheet.Builder(activity);
        // Only the first group is listed. Item ids are track indices, so the tapped id doubles as
        // the track index. The track with the larger bitrate gets the source label. With more than two
        // tracks only auto is offered.
        TrackGroup groupArray = trackGroups.get(0);
        // The auto item with id -1 is always listed.
        abuilder.sheet(-1, R.string.video_quality_auto);
        if(groupArray.length == 1) { // has 1 quality
            abuilder.sheet(0, R.string.video_quality_source);
        } else if(groupArray.length == 2) { // has 2 qualities
            if(groupArray.getFormat(0).bitrate > groupArray.getFormat(1).bitrate) {
                abuilder.sheet(0, R.string.video_quality_source);
                abuilder.sheet(1, R.string.video_quality_low);
            } else {
                abuilder.sheet(1, R.string.video_quality_source);
                abuilder.sheet(0, R.string.video_quality_low);
            }
        }
        abuilder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener runs before the selector is updated.
                if(lastSelectedIndex != which) {
                    lastSelectedIndex = which;
                    if(listener != null) {
                        listener.onChanged();
                    }
                }
                if(which == -1) {
                    ShouApplication.logEventWithString(ShouApplication.appContext, "video_quality", "kind", "Auto");
                    // Clearing the overrides lets the selector choose tracks on its own again.
                    override = null;
                    selector.clearSelectionOverrides(trackIndex);
                } else {
                    // This label is used only for analytics. A group with more than two tracks
                    // leaves it null, and then no event is logged.
                    String currentVqValue = null;
                    TrackGroup groupArray = trackGroups.get(0);
                    if(groupArray.length == 1) { // has 1 quality
                        currentVqValue = "Source";
                    } else if(groupArray.length == 2) { // has 2 qualities
                        if (groupArray.getFormat(0).bitrate > groupArray.getFormat(1).bitrate) {
                            if(which == 0) { currentVqValue = "Source"; } else { currentVqValue = "Low"; }
                        } else {
                            if(which == 0) { currentVqValue = "Low"; } else { currentVqValue = "Source"; }
                        }
                    }
                    if(currentVqValue != null) {
                        ShouApplication.logEventWithString(ShouApplication.appContext, "video_quality", "kind", currentVqValue);
                    }

                    rendererDisabled = false;
                    // Both branches build an equivalent override on group 0 for track which. For
                    // example, tapping id 1 selects track 1 of group 0.
                    if (override == null || override.groupIndex != 0) {
                        override = new MappingTrackSelector.SelectionOverride(defaultAdaptation, 0, which);
                    } else {
                        setOverride(0, which);
                    }
                    // The renderer is re-enabled before the override is applied.
                    selector.setRendererDisabled(trackIndex, rendererDisabled);
                    if (override != null) {
                        selector.setSelectionOverride(trackIndex, trackGroups, override);
                    }
                }
            }
        });
        return abuilder.build();
    }

    /**
     * Replaces the stored override with a fixed selection of one track in the given group.
     */
    private void setOverride(int group, int which) {
        TrackSelection.Factory adaptationFactory = defaultAdaptation;
        override = new MappingTrackSelector.SelectionOverride(adaptationFactory, group, which);
    }
}
