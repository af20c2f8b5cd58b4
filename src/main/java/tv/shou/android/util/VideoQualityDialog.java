package tv.shou.android.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.cocosw.bottomsheet.c_2;
import com.google.android.exoplayer2.f.o;
import com.google.android.exoplayer2.f.p;
import com.google.android.exoplayer2.h.d_2;
import com.google.android.exoplayer2.h.e_2;
import com.google.android.exoplayer2.h.f_2;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;

/**
 * Builds the quality picker for one renderer and keeps that renderer's state between taps.
 */
public class VideoQualityDialog {
    private static final f_2.a_2 defaultAdaptation = new d_2.a_2();

    private final e_2 selector;
    private e_2.b_2 override;
    private int trackIndex;
    private p trackGroups;
    private boolean rendererDisabled;

    /**
     * Starts at -1, the same id as the auto item, so a first tap on auto does not notify the
     * listener.
     */
    private int lastSelectedIndex = -1;

    public interface QualityListener {
        void onChanged();
    }
    private QualityListener listener;

    public VideoQualityDialog(e_2 selector, QualityListener listener) {
        this.selector = selector;
        this.listener = listener;
    }

    /**
     * The click handler below reads trackIndex and trackGroups, so it always acts on the renderer
     * from the latest build.
     */
    public c_2 buildDialog(Activity activity, e_2.a_2 mappedTrackInfo, int rendererIndex) {
        trackIndex = rendererIndex;
        trackGroups = mappedTrackInfo.a(rendererIndex);
        rendererDisabled = selector.a(rendererIndex);
        override = selector.b(rendererIndex, trackGroups);
        c_2.a_2 abuilder = new c_2.a_2(activity);
        // Only the first group is listed. Item ids are track indices, so the tapped id doubles as
        // the track index. The track with the larger b gets the source label. With more than two
        // tracks only auto is offered.
        o groupArray = trackGroups.a(0);
        abuilder.a(-1, R.string.video_quality_auto);
        if(groupArray.a == 1) { // has 1 quality
            abuilder.a(0, R.string.video_quality_source);
        } else if(groupArray.a == 2) { // has 2 qualities
            if(groupArray.a(0).b > groupArray.a(1).b) {
                abuilder.a(0, R.string.video_quality_source);
                abuilder.a(1, R.string.video_quality_low);
            } else {
                abuilder.a(1, R.string.video_quality_source);
                abuilder.a(0, R.string.video_quality_low);
            }
        }
        abuilder.a(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener fires only when the choice differs from the previous tap, so
                // re-picking the same item stays silent.
                if(lastSelectedIndex != which) {
                    lastSelectedIndex = which;
                    if(listener != null) {
                        listener.onChanged();
                    }
                }
                if(which == -1) {
                    ShouApplication.logEventWithString(ShouApplication.appContext, "video_quality", "kind", "Auto");
                    override = null;
                    selector.b(0);
                } else {
                    // This mirrors the labelling rule used when the items were built. For group
                    // sizes other than 1 or 2 it stays null and nothing is logged.
                    String currentVqValue = null;
                    o groupArray = trackGroups.a(0);
                    if(groupArray.a == 1) { // has 1 quality
                        currentVqValue = "Source";
                    } else if(groupArray.a == 2) { // has 2 qualities
                        if (groupArray.a(0).b > groupArray.a(1).b) {
                            if(which == 0) { currentVqValue = "Source"; } else { currentVqValue = "Low"; }
                        } else {
                            if(which == 0) { currentVqValue = "Low"; } else { currentVqValue = "Source"; }
                        }
                    }
                    if(currentVqValue != null) {
                        ShouApplication.logEventWithString(ShouApplication.appContext, "video_quality", "kind", currentVqValue);
                    }

                    // Any explicit choice re-enables the renderer before the override is applied.
                    rendererDisabled = false;
                    // Both branches produce an override for group 0 and track which.
                    if (override == null || override.b != 0) {
                        override = new e_2.b_2(defaultAdaptation, 0, which);
                    } else {
                        setOverride(0, which);
                    }
                    selector.b(trackIndex, rendererDisabled);
                    if (override != null) {
                        selector.a(trackIndex, trackGroups, override);
                    }
                }
            }
        });
        return abuilder.a();
    }

    private void setOverride(int group, int which) {
        f_2.a_2 adaptationFactory = defaultAdaptation;
        override = new e_2.b_2(adaptationFactory, group, which);
    }
}
