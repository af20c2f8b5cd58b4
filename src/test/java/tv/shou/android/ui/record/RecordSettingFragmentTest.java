/*
 * Hosts the recording settings fragment in a plain activity and picks a new output format through
 * its list dialog, as a user would. It then checks that the preference summary and the recorder
 * built by SettingsStore.createOutputFormatRecorder both follow the choice. The recorder's private
 * format field is read by reflection.
 */
package tv.shou.android.ui.record;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.ListPreference;
import android.util.DisplayMetrics;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import io.vec.ngl.media.MediaOutput;
import tv.shou.android.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class RecordSettingFragmentTest {

    @Test
    public void aChosenFormatIsWhatTheRecordingGets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordSettingFragment fragment = new RecordSettingFragment();
        // commitNow attaches the fragment synchronously, so its preferences and view exist on the
        // next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListPreference format = (ListPreference) fragment.findPreference("pref_key_video_output_format");
        assertEquals("MP4", format.getSummary());

        // The user taps the format row, then "FLV" in its dialog.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int row = 0;
        // Walks the adapter until it reaches the format preference itself; it throws once past the
        // end if that entry is absent.
        while (list.getAdapter().getItem(row) != format) {
            row++;
        }
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 in the dialog's list is the choice the summary then shows as "FLV".
        dialog.getListView().performItemClick(null, 3, 3);
        // The dialog closes itself from its window, which Robolectric never attaches.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        assertEquals("FLV", format.getSummary());
        DisplayMetrics screen = new DisplayMetrics();
        screen.widthPixels = 1080;
        screen.heightPixels = 1920;
        // Fixed 1080 by 1920 metrics give the recorder the same screen size on every run.
        MediaOutput output = SettingsStore.createOutputFormatRecorder(activity, screen);
        Field field = MediaOutput.class.getDeclaredField("format");
        field.setAccessible(true);
        // The expected value is the format the recorder holds after the FLV choice.
        assertEquals(5, field.getInt(output));
    }
}
